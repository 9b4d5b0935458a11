package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.LaunchActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.DbTestSupport;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.fragments.SettingFragment;
import com.welterel.shufoo.android.fragments.SettingRootFragment;
import com.welterel.shufoo.android.fragments.TermsFragment;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.zalrotix.internal.connection.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the app as a user's launch does: the stand-in server, the Application class (Robolectric
 * makes it from the manifest), then LaunchActivity, whose main looper runs until it routes.
 */
public final class Launch {

    private Launch() {
    }

    /** The running app, with the stand-in server up. */
    public static Context app() {
        StubServer.start();
        requests();
        // frames come as the clock runs, as on a device; else each frame moves the clock on, and a view
        // that animates for ever (the viewer's shop balloon) keeps the looper from ever going idle
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        DbTestSupport.forApp(app);
        return app;
    }

    /** A user who set a my area earlier (lat,lng), through the first tour. */
    public static void setMyArea(double lat, double lng) {
        MyArea area = new MyArea();
        area.setLat(lat);
        area.setLng(lng);
        new MyAreaLogic().updateMyArea(app(), area);
        // as the first tour leaves it once a my area is set
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("key_7_2_2_first_running_", false).commit();
    }

    /** LaunchActivity started from the home screen, or by a link when one is given. */
    public static FragmentActivity splash(String link) {
        Context app = app();
        Intent intent = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(app, LaunchActivity.class);
        return splash(intent);
    }

    public static FragmentActivity splash(Intent intent) {
        app();
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /** The terms screen, while the splash shows it. */
    public static Fragment terms(FragmentActivity splash) {
        Fragment f = splash.getSupportFragmentManager().findFragmentById(R.id.splash_root);
        return f instanceof TermsFragment && f.isResumed() ? f : null;
    }

    /** Runs the main looper until the activity starts the next screen, ticking and agreeing to the terms once they are asked. */
    public static Intent next(FragmentActivity from) {
        Intent[] next = new Intent[1];
        boolean[] agreed = {false};
        waitFor(() -> {
            Fragment terms = terms(from);
            if (terms != null && !agreed[0]) {
                agreed[0] = true;
                tap(terms.requireView().findViewById(R.id.term_check_box_view));
                tap(terms.requireView().findViewById(R.id.agree_button));
            }
            return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** Starts the screen that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T screen = Robolectric.buildActivity(type, intent).setup().get();
            for (int ms = 0; ms < 1000; ms += 16) { // a second, frame by frame: the shell opens its tab after 800 ms
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The shell's settings screen, opened from the settings button of the settings root as a user opens it. */
    public static View settings(BaseFragmentActivity shell) {
        shell.callSettingRootFragment();
        idle();
        tap(find(shell.getSupportFragmentManager(), SettingRootFragment.class).requireView()
                .findViewById(R.id.settingButton));
        idle();
        return find(shell.getSupportFragmentManager(), SettingFragment.class).requireView();
    }

    /** Taps a view as a user can: a hidden or disabled view takes no tap. */
    public static void tap(View view) {
        assertTrue("a user can't tap " + view, view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** The first fragment of that type anywhere on the screen. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Runs the main looper for a few frames: a layout pass holds the messages behind it until its frame. */
    public static void idle() {
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Runs the main looper, its clock 50 ms on each turn so that delayed posts run (the network runs on
     * its own threads), until the condition holds, 20 s at most. Every test waits through this.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the geofencing SDK has no request in flight and the looper nothing to
     * run. A test that starts geofencing ends so: else the late answer to its beacon genres' preparing is
     * posted to the main looper while the next test's app is being made, and starts a scan with this one's.
     */
    public static void geofencingAtRest() {
        ThreadPoolExecutor connections = ReflectionHelpers.getField(ConnectionManager.getInstance(), "executor");
        waitFor(() -> connections.getActiveCount() == 0 && connections.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static Object test;
    private static int firstRequest;

    /**
     * The requests the stand-in server got in this test. Its list runs on across the tests of the JVM:
     * this test's part starts at the first call with this test's app, which each harness makes as it starts.
     */
    public static List<String> requests() {
        List<String> all = StubServer.requests();
        if (test != RuntimeEnvironment.getApplication()) {
            test = RuntimeEnvironment.getApplication();
            firstRequest = all.size();
        }
        return all.subList(firstRequest, all.size());
    }

    public static boolean requested(String part) {
        return requests().stream().anyMatch(r -> r.contains(part));
    }
}
