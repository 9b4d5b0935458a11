package jp.co.belralor.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * An example of the tile-map library (README "Start"), not a test: a keyed MapView with a centre, a
 * zoom and one overlay draws until its tiles have come from the stand-in server, then prints the key
 * check, the tiles requested and where the overlay drew its pin.
 *
 *   mvn -o -q test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {

    private static final String KEY = "shufoo-map-key";

    /** A pin at a place; remembers where on the view it was last drawn. */
    static final class Pin extends Overlay {
        final GeoPoint place;
        volatile Point drawnAt;

        Pin(GeoPoint place) {
            this.place = place;
        }

        @Override
        public void draw(Canvas canvas, MapView mapView) {
            Point p = mapView.geoToPixel(place);
            canvas.drawCircle(p.x, p.y, 8, new Paint(Paint.ANTI_ALIAS_FLAG));
            drawnAt = p;
        }
    }

    @Test
    public void showTokyoStation() throws Exception {
        StubServer.start();
        int before = StubServer.requests().size();
        Context context = RuntimeEnvironment.getApplication();

        MapView map = new MapView(context, KEY);
        say("key check: " + (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false)
                ? "accepted" : "refused") + " for " + KEY);
        map.layout(0, 0, 300, 300);
        map.setCenter(new GeoPoint(35.681236, 139.767125));
        map.setZoom(15f);
        Pin pin = new Pin(new GeoPoint(35.6840, 139.7700));
        map.getOverlays().add(pin);

        // Robolectric's surfaces draw nothing: the view draws into a bitmap, as on a device's surface
        MapViewTest.BitmapHolder surface = new MapViewTest.BitmapHolder();
        map.surfaceChanged(surface, 0, 300, 300);
        map.surfaceCreated(surface);
        // loaded: the pin has been drawn and no tile has been asked for in the last second
        int seen = -1;
        for (long quietSince = System.currentTimeMillis(), end = quietSince + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            int now = StubServer.requests().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (pin.drawnAt != null && System.currentTimeMillis() - quietSince > 1000) {
                break;
            }
        }
        map.surfaceDestroyed(surface);

        for (String request : StubServer.requests().subList(before, StubServer.requests().size())) {
            say("server: " + request);
        }
        say("centre " + map.getCenter().lat + "," + map.getCenter().lng + ", zoom " + map.getZoom());
        say("overlay: pin at " + pin.place.lat + "," + pin.place.lng + " drawn at "
                + (pin.drawnAt == null ? "nothing (no frame drawn)" : "x=" + pin.drawnAt.x + " y=" + pin.drawnAt.y + " px of 300x300"));
    }

    private static void say(String line) {
        System.out.println("[map] " + line);
    }
}
