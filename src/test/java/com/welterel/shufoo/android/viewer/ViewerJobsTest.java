package com.welterel.shufoo.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.fragments.ViewerMemoListDialogFragment;
import com.welterel.shufoo.android.start.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The flyer viewer's own jobs, on flyer 3001 of shop 1001 opened by its link as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    private ViewerActivity viewer;

    @Before
    public void setUp() {
        Launch.setMyArea(35.6895, 139.6917);
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("shufoochirashiinfo://1001/3001")));
        viewer = Launch.open(shadowOf(shell).getNextStartedActivity());
        Launch.waitFor(() -> viewer.findViewById(R.id.viewerFavButton).isShown());
        // the shop's other flyers are listed by a thread of the viewer's, whose posts would reach the next test
        Launch.waitFor(() -> otherFlyer() != null);
    }

    /** The tile of the shop's other flyer, once its thumbnail shows. */
    private View otherFlyer() {
        ViewGroup list = viewer.findViewById(R.id.sameShopOthersScrollViewBase);
        View other = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            other = tile.isShown() && tile.hasOnClickListeners() ? tile : other;
        }
        return other;
    }

    private String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    /** The book opens to the right: the left button goes on to the next page group, the right one back. */
    @Test
    public void pageGroupsAreTurnedFromTheFooter() {
        assertFalse(viewer.findViewById(R.id.footerNextButton).isClickable()); // no group before the first
        viewer.findViewById(R.id.footerPrevButton).performClick();
        assertEquals("2 / 3", text(R.id.footerTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // a turn within 500 ms of the last is dropped
        viewer.findViewById(R.id.footerNextButton).performClick();
        assertEquals("1 / 3", text(R.id.footerTextView));
    }

    /** Each page of the cover shows its thumbnail, the layer beneath its tiles. */
    @Test
    public void eachPageShowsItsThumbnailBeneathTheTiles() {
        ViewGroup root = viewer.findViewById(R.id.viewerRoot);
        for (int i = 0; i < root.getChildCount(); i++) {
            ViewGroup page = root.getChildAt(i) instanceof ChirashiContainerView ? (ViewGroup) root.getChildAt(i) : null;
            for (int j = 0; page != null && j < page.getChildCount(); j++) {
                ImageView thumb = (ImageView) ((ChirashiView) page.getChildAt(j)).getChildAt(0);
                Launch.waitFor(() -> thumb.getDrawable() != null);
            }
        }
    }

    /** A tap on a page's link asks first, then opens the link's address. */
    @Test
    public void aTappedLinkOpensItsAddress() {
        ChirashiContainerView page = null;
        ViewGroup root = viewer.findViewById(R.id.viewerRoot);
        for (int i = 0; i < root.getChildCount(); i++) {
            page = root.getChildAt(i) instanceof ChirashiContainerView ? (ChirashiContainerView) root.getChildAt(i) : page;
        }
        // the middle of the cover's first link (x 40, y 60, 300 x 120 in the book's pixels)
        float x = page.getX() + page.getScale() * 190, y = page.getY() + page.getScale() * 120;
        Dialog loading = ShadowAlertDialog.getLatestAlertDialog();
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.flyer-service.example/shop/1001/?page=0&from=app", browser.getDataString());
    }

    /** The shop's other flyer is listed below the header; choosing it shows that flyer. */
    @Test
    public void anotherFlyerOfTheShopIsChosen() {
        otherFlyer().performClick();
        Launch.waitFor(() -> text(R.id.titleBarTextView).endsWith("Fresh vegetables"));
        assertTrue(viewer.findViewById(R.id.viewerFooterLayoutType1).isShown()); // its 2 pages: the front/back toggle
    }

    /** Share hands the flyer's address and shop name to the system's share sheet. */
    @Test
    public void theFlyerIsShared() {
        viewer.findViewById(R.id.chirashiShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Green Mart Shinjuku") && text.contains("/chirashi/1001/2001/?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the "preparing" dialog closes, and sharing may start again
    }

    /** The memo button's clip: a page area is cut out and stored as a clip of the memo, its image beside it. */
    @Test
    public void aClippedAreaIsStoredForTheMemo() {
        viewer.findViewById(R.id.viewerMemoButton).performClick();
        Launch.idle();
        ViewerMemoListDialogFragment menu = Launch.find(viewer.getSupportFragmentManager(), ViewerMemoListDialogFragment.class);
        menu.requireView().findViewById(R.id.clip).performClick();
        Launch.idle();
        assertTrue(viewer.findViewById(R.id.viewerTrimOverlay).isShown());
        viewer.findViewById(R.id.trimSaveButton).performClick();
        List<MetaMemo> clips = new MetaMemoDaoImpl2().listClips();
        assertEquals(1, clips.size());
        MetaMemo clip = clips.get(0);
        assertEquals("3001", clip.getContentId());
        assertTrue(new File(viewer.getFilesDir(), "memo/1001/3001_" + clip.getTrimIndex() + ".png").isFile());
        assertTrue(viewer.findViewById(R.id.viewerMemoDialog).isShown());
    }
}
