/*
 * End-to-end tests of the first run and of the my area set later, each driven through real
 * activities on Robolectric's main looper with Launch and the stub server. tourAndMyArea carries a
 * new user from the splash through the terms and the tour to the my area screen and back. It
 * returns the shell intent the tour starts next. Several tests open that intent and steer the
 * tour's web fragment by handing link URLs to its WebViewClient. The other tests begin with
 * Launch.setMyArea, which stores an area and the flag the tour leaves once a my area is set.
 */
package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.FirstTourActivity;
import com.welterel.shufoo.android.LaunchActivity;
import com.welterel.shufoo.android.MyAreaActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.fragments.ABTourWebFragment;
import com.welterel.shufoo.android.fragments.ChooseFavShopFragment;
import com.welterel.shufoo.android.fragments.FirstTourWebFragment;
import com.welterel.shufoo.android.fragments.HomeWebFragment;
import com.welterel.shufoo.android.fragments.MyAreaFragment;
import com.welterel.shufoo.android.fragments.PermissionRequestFragment;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.ModelUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** The first run (terms, tour, my area on the map, first favourites, notification page), and the my area set later from the settings. */
@RunWith(RobolectricTestRunner.class)

public class FirstRunJobTest {

    @Test
    public void theTourSetsAMyAreaAndEndsInTheMainShell() {
        Intent shell = tourAndMyArea();
        assertEquals(BaseFragmentActivity.class.getName(), shell.getComponent().getClassName());
        // The tour link's url=%2Fcontents%2Fnext.html, once decoded, reappears as the end of the
        // shell's key_url_ extra.
        assertTrue(shell.getStringExtra("key_url_").endsWith("/contents/next.html"));
    }

    /** A new user through the terms, the tour and the my area set there: the main shell that the tour starts next. */
    private static Intent tourAndMyArea() {
        // FCM hands a new install its token; the my area is registered on the push server with it
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // A fresh app has no my area, so the splash is expected to route to FirstTourActivity; the
        // typed assignment throws a ClassCastException if it routes elsewhere.
        FirstTourActivity tour = Launch.open(Launch.next(Launch.splash("")));
        FirstTourWebFragment page = Launch.find(tour.getSupportFragmentManager(), FirstTourWebFragment.class);
        WebView web = page.getWebView();
        // Giving the link to the WebViewClient acts as the page navigating to it; the client is
        // expected to start MyAreaActivity for a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shufoomyarea://url=%2Fcontents%2Fnext.html");
        Intent setArea = shadowOf(tour).getNextStartedActivityForResult().intent;
        assertEquals(MyAreaActivity.class.getName(), setArea.getComponent().getClassName());

        FragmentActivity myArea = Launch.open(setArea);
        // The set button stores the area the map shows and finishes the activity; waitFor runs the
        // looper until finish has been called.
        myArea.findViewById(R.id.settingButtonForMyArea).performClick();
        Launch.waitFor(myArea::isFinishing);
        // A non-null my area read back through the tour shows the area was stored.
        assertNotNull(new MyAreaLogic().getMyArea(tour));

        assertEquals(Activity.RESULT_OK, shadowOf(myArea).getResultCode());
        // The two activities were built apart, so nothing carries the result back; the result code
        // is passed to the tour page's onActivityResult by hand, which then starts the shell.
        page.onActivityResult(0, shadowOf(myArea).getResultCode(), null);
        // The shell intent is returned unopened, so each caller opens it or only inspects it.
        return shadowOf(tour).getNextStartedActivity();
    }

    /** The terms (asked once the tour gave a my area): agree takes no tap until the box is ticked, nor once unticked; nothing is sent. */
    @Test
    public void theTermsAreNotAgreedWithTheBoxUnticked() {
        // With a my area stored, the splash goes past the tour to the terms.
        Launch.setMyArea(35.6895, 139.6917);
        FragmentActivity splash = Launch.splash("");
        // terms returns the fragment only once it is resumed, after the splash has fetched the
        // terms, so the test waits rather than reading it at once.
        Launch.waitFor(() -> Launch.terms(splash) != null);
        View terms = Launch.terms(splash).requireView();
        assertFalse(terms.findViewById(R.id.agree_button).isEnabled());
        // Launch.tap asserts the box is shown and enabled, so it is toggled by real clicks; agree
        // is only checked with isEnabled, since tap would fail on a disabled button.
        Launch.tap(terms.findViewById(R.id.term_check_box_view));
        assertTrue(terms.findViewById(R.id.agree_button).isEnabled());
        Launch.tap(terms.findViewById(R.id.term_check_box_view));
        assertFalse(terms.findViewById(R.id.agree_button).isEnabled());
        Launch.idle();
        // After the looper has run, the terms are still shown and no setTerms request went out, so
        // ticking the box alone sends nothing.
        assertNotNull(Launch.terms(splash));
        assertFalse(Launch.requested("setTerms"));
    }

    /** The terms answered while the splash is in the background (home pressed at once) are asked when the user comes back. */
    @Test
    public void theTermsAnsweredInTheBackgroundAreAskedOnReturn() {
        Launch.setMyArea(35.6895, 139.6917);
        // The launcher intent is built here so the ActivityController stays at hand for the pause,
        // stop and restart that Launch.splash does not offer.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Launch.app(), LaunchActivity.class);
        ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class, home).setup();
        // Pause, saved state, then stop is the order the system uses when the user presses home.
        splash.pause().saveInstanceState(new Bundle()).stop();
        Launch.waitFor(() -> Launch.requested("getTerms"));
        long answered = System.currentTimeMillis() + 2000;
        // Waits until the terms were requested, then 2 s more of wall time, so the answer can
        // arrive while the activity is stopped.
        Launch.waitFor(() -> System.currentTimeMillis() > answered);
        // While stopped, the splash shows no terms.
        assertNull(Launch.terms(splash.get()));
        // Restart and resume bring the splash back to the foreground, where the terms must then be
        // shown.
        splash.restart().resume();
        Launch.waitFor(() -> Launch.terms(splash.get()) != null);
    }

    /** The tour's end shows the notification page, which stays until Next asks the system; the answer leads Home. */
    @Test
    public void theTourEndsOnTheNotificationPageWhichAsksTheSystem() {
        BaseFragmentActivity shell = Launch.open(tourAndMyArea());
        WebView web = Launch.find(shell.getSupportFragmentManager(), ABTourWebFragment.class).getWebView();
        // The postmyarea link with check=0 is expected to lead to the notification page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shufoo://launch/?page=postmyarea&check=0");
        Launch.waitFor(() -> notificationPage(shell) != null && notificationPage(shell).isResumed());
        // A few more frames run before isResumed is checked again, so the page is seen to stay and
        // not only to pass through.
        Launch.idle();
        PermissionRequestFragment page = notificationPage(shell);
        assertTrue(page.isResumed());

        Launch.tap(page.requireView().findViewById(R.id.next));
        // The shadow records the permission request instead of showing a dialog; its request code
        // and permissions are fed back below.
        ShadowActivity.PermissionsRequest asked = shadowOf(shell).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Granting in the shadow application makes later permission checks see the grant, and
        // onRequestPermissionsResult is then called by hand as the system would call it after the
        // dialog.
        shadowOf(shell.getApplication()).grantPermissions(asked.requestedPermissions);
        shell.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Launch.waitFor(() -> notificationPage(shell) == null);
        // Once the notification page is gone, the tab container holds the home page.
        assertTrue(shell.getSupportFragmentManager().findFragmentById(R.id.tabFragmentBase) instanceof HomeWebFragment);
        assertTrue(ModelUtil.readBoolean(shell, "key_should_bt_permission_request", false));
    }

    /**
     * The page is found by its tag, its class name after a Notification_ prefix; the cast gives
     * null when no fragment has that tag.
     */
    private static PermissionRequestFragment notificationPage(BaseFragmentActivity shell) {
        return (PermissionRequestFragment) shell.getSupportFragmentManager()
                .findFragmentByTag("Notification_" + PermissionRequestFragment.class.getName());
    }

    /** The tour's first favourites: the shops near the my area are listed under the map, and a tapped one is registered. */
    @Test
    public void theFirstFavouritesListShopsNearTheMyAreaAndRegisterATappedOne() {
        BaseFragmentActivity shell = Launch.open(tourAndMyArea());
        WebView web = Launch.find(shell.getSupportFragmentManager(), ABTourWebFragment.class).getWebView();
        // The lpfavsearch link opens the first favourites list.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shufoo://launch/?page=lpfavsearch");
        Launch.waitFor(() -> Launch.find(shell.getSupportFragmentManager(), ChooseFavShopFragment.class) != null);
        RecyclerView list = Launch.find(shell.getSupportFragmentManager(), ChooseFavShopFragment.class)
                .requireView().findViewById(R.id.registerShopList);
        // Waits until row 0 is bound: its view holder exists and its layout holds the shop name
        // view.
        Launch.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shopName) != null);
        // The list is fetched for the my area set in the tour, within radius 10, asking for page 1
        // of 10 shops.
        assertTrue(Launch.requests().contains("GET www.shufoo.net/api/smartphone/shopListByAreaRange.php"
                + "?lat=35.689487&lng=139.691706&radius=10&searchType=1&target=1&pageNumber=1&pageSize=10"));
        View nearest = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is the shop whose id 1001 is expected among the favourites below.
        assertEquals("Green Mart Shinjuku", ((TextView) nearest.findViewById(R.id.shopName)).getText().toString());

        // The request count before the tap, so only requests sent after it are searched.
        int sent = Launch.requests().size();
        Launch.tap(nearest.findViewById(R.id.favBtn));
        // Waits for the local favourites to fill, then checks that the tap also posted the push
        // registration.
        Launch.waitFor(() -> !Favorite.getFavoriteShopIDs().isEmpty());
        assertTrue(Launch.requests().subList(sent, Launch.requests().size())
                .contains("POST www.flyer-service.example/push/regist_userdata_android.php"));
        // Exactly one shop is stored, so the tap registered only the tapped row.
        assertEquals(Collections.singletonList("1001"), Favorite.getFavoriteShopIDs());

        // a second tap on a row before the list is laid out again, as a quick double tap
        Launch.idle();
        View row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemLayout);
        Launch.tap(row);
        // Both taps come before any frame runs, so the second lands on the row as the first left
        // it.
        Launch.tap(row);
        // No assertion follows: the test passes as long as the two taps and the frames after them
        // throw nothing.
        Launch.idle();
    }

    /** Settings, my area: the map moved to Osaka and set there is registered, stored and the screen closes. */
    @Test
    public void theMyAreaMovedOnTheMapInTheSettingsIsStored() {
        // A token is set first so the moved area can be registered on the push server with it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        Launch.setMyArea(35.6895, 139.6917);
        // With a my area stored, the splash routes to the main shell.
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        // Launch.settings opens the settings screen through the settings root; its my area row
        // opens MyAreaFragment.
        Launch.settings(shell).findViewById(R.id.myAreaSetting).performClick();
        Launch.idle();
        MyAreaFragment setting = Launch.find(shell.getSupportFragmentManager(), MyAreaFragment.class);
        MapView map = setting.requireView().findViewById(R.id.mapView);
        // getMapAsync runs the callback once the map is ready; moving the camera to
        // 34.7025,135.4959 is the map position the set button then takes.
        map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.7025, 135.4959)))); // the user's pan
        // Frames run so the camera move is applied before the button is pressed.
        Launch.idle();
        setting.requireView().findViewById(R.id.settingButtonForMyArea).performClick();

        // The fragment is removed once the area is set, which is how the screen closes.
        Launch.waitFor(() -> Launch.find(shell.getSupportFragmentManager(), MyAreaFragment.class) == null);
        MyArea stored = new MyAreaLogic().getMyArea(shell);
        // The delta of 1e-6 degrees, about 0.1 m, allows for rounding of the stored coordinates.
        assertEquals(34.7025, stored.getLat(), 1e-6);
        assertEquals(135.4959, stored.getLng(), 1e-6);
    }
}
