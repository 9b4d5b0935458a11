/*
 * Checks Common's dialog helpers under Robolectric with a bare Application. Each listener made by
 * record appends its name to clicks. The click method presses one button of the latest alert
 * dialog and runs the main looper, so the final order of clicks shows which listener each button
 * reached. The second test passes the application instead of an activity and expects no dialog.
 */
package com.welterel.shufoo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The retry dialogs that the failed server calls show: which button runs which listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDialogTest {

    private final List<String> clicks = new ArrayList<>();

    private DialogInterface.OnClickListener record(String name) {
        return (dialog, which) -> clicks.add(name);
    }

    private void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retryAndCancelReachTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // (context, cancel, retry), as the memo and favourite screens pass them
        Common.showRetry(activity, record("cancel"), record("retry"));
        // Positive on this overload must reach the third argument, the retry listener.
        click(DialogInterface.BUTTON_POSITIVE);
        // (context, cancelable, retry, cancel), as the viewer launch passes them
        Common.showRetry(activity, false, record("retry2"), record("cancel2"));
        // This overload takes retry before cancel, yet negative must still reach cancel2.
        click(DialogInterface.BUTTON_NEGATIVE);
        Common.showUncancelableRetrySetting(activity, "設定できませんでした", record("cancel3"), record("retry3"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("retry", "cancel2", "retry3"), clicks);
    }

    @Test
    public void noDialogWithoutAnActivity() {
        // Without an activity, showProgressDialog returns null and showError leaves no dialog
        // behind.
        assertNull(Common.showProgressDialog(RuntimeEnvironment.getApplication()));
        Common.showError(RuntimeEnvironment.getApplication(), "x", true);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
