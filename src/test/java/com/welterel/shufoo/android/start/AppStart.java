/*
 * Runs the app's launch as a script and prints each step with a [start] prefix. It can store a my
 * area from the start.myarea property, then starts LaunchActivity from the launcher or with the
 * start.link link. It follows the screen LaunchActivity routes to and any screens that screen
 * starts in turn, then describes the last screen. Last, it lists the requests the stub server
 * recorded.
 */
package com.welterel.shufoo.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start command (README "Start"): the stand-in server, the Application class and LaunchActivity
 * as a user's launch starts them, then the screen that LaunchActivity routes to. Prints each step.
 *
 *   mvn -o -q test -Dtest=AppStart [-Dstart.myarea=35.6895,139.6917] [-Dstart.link=shufoochirashiinfo://1001/3001]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        say("application: " + Launch.app().getClass().getName());
        // start.myarea takes the form lat,lng; for example 35.6895,139.6917 splits into the
        // doubles 35.6895 and 139.6917.
        String area = System.getProperty("start.myarea", "");
        if (!area.isEmpty()) {
            String[] latLng = area.split(",");
            Launch.setMyArea(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            say("my area: " + area);
        }
        String link = System.getProperty("start.link", "");
        say("launch: LaunchActivity" + (link.isEmpty() ? " from the launcher" : " with " + link));
        // Launch.next runs the main looper, ticking and agreeing to the terms if they are shown,
        // until LaunchActivity starts a screen, for at most 20 s.
        FragmentActivity splash = Launch.splash(link);
        Intent next = Launch.next(splash);
        if (next == null) {
            say("LaunchActivity started no screen");
            return;
        }
        // The routed intent's extras are printed as key=value pairs after the short class name.
        say("routed to: " + next.getComponent().getShortClassName() + extras(next.getExtras()));
        Activity screen = Launch.open(next);
        // the main shell hands a flyer on to the viewer
        for (Intent more; (more = shadowOf(screen).getNextStartedActivity()) != null && more.getComponent() != null; ) {
            say("shows: " + screen.getClass().getSimpleName() + ", which starts " + more.getComponent().getShortClassName());
            // The loop stops at the first started intent without a component, such as an implicit
            // one; that intent has then been taken off the queue and is not opened.
            screen = Launch.open(more);
        }
        say("shows: " + screen.getClass().getSimpleName() + " " + describe(screen));
        // StubServer.requests is the whole list kept across the JVM, not Launch.requests's part
        // for this test, so earlier tests' requests show too when more than one test runs in the
        // JVM.
        for (String request : StubServer.requests()) {
            say("server: " + request);
        }
    }

    /** The screen's title and its fragments, top last. */
    private static String describe(Activity screen) {
        // Each part is added only when the screen has that view, so a screen without a title bar,
        // footer or tabs gives a shorter line.
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.titleBarTextView, R.id.titleBarSettings, R.id.footerTextView}) {
            if (screen.findViewById(id) instanceof TextView) {
                s.append('"').append(((TextView) screen.findViewById(id)).getText()).append("\" ");
            }
        }
        if (screen.findViewById(R.id.bottomNavigationView) instanceof BottomNavigationView) {
            BottomNavigationView tabs = screen.findViewById(R.id.bottomNavigationView);
            // The selected tab's title is looked up in the menu by the selected item's id.
            s.append("tab \"").append(tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle()).append("\" ");
        }
        if (screen instanceof FragmentActivity) {
            s.append("fragments [");
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                s.append(' ').append(f.getClass().getSimpleName());
                // A web fragment whose WebView is not yet created is listed without a URL.
                if (f instanceof ShufooBaseWebFragment && ((ShufooBaseWebFragment) f).getWebView() != null) {
                    s.append(" (").append(((ShufooBaseWebFragment) f).getWebView().getUrl()).append(')');
                }
            }
            s.append(" ]");
        }
        return s.toString();
    }

    private static String extras(Bundle b) {
        // An intent without extras adds nothing to the routed line.
        if (b == null) {
            return "";
        }
        StringBuilder s = new StringBuilder(" with");
        // Values are printed through Bundle.get and string concatenation, so a null value shows as
        // null.
        for (String key : b.keySet()) {
            s.append(' ').append(key).append('=').append(b.get(key));
        }
        return s.toString();
    }

    private static void say(String line) {
        // The prefix lets the script's lines be picked out of Robolectric's other output.
        System.out.println("[start] " + line);
    }
}
