package jp.co.belralor.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** A keyed MapView draws tiles fetched from the tile server, and a second view reads them from the file cache. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    @Before
    public void startServer() {
        StubServer.start();
    }

    @Test
    public void tilesComeFromTheServerThenFromTheFileCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int fetched = drawMap(context);
        assertTrue(fetched > 0);
        assertTrue(new File(context.getCacheDir(), "mapionmaps.tile.cache").list().length >= fetched);
        assertEquals(0, drawMap(context));
    }

    /** Shows a map on a surface until no tile is fetched for a second; returns the tiles fetched. */
    private static int drawMap(Context context) throws Exception {
        int before = tileRequests();
        MapView view = new MapView(context, "shufoo-map-key");
        view.setDiskCacheCapacity(200);
        view.layout(0, 0, 300, 300);
        view.setCenter(new GeoPoint(35.681236, 139.767125));
        view.setZoom(14f);
        SurfaceHolder holder = new BitmapHolder();
        view.surfaceChanged(holder, 0, 300, 300);
        view.surfaceCreated(holder);
        int seen = -1;
        for (int i = 0; i < 50 && seen != tileRequests(); i++) {
            seen = tileRequests();
            Thread.sleep(1000);
        }
        view.surfaceDestroyed(holder);
        return tileRequests() - before;
    }

    private static int tileRequests() {
        int n = 0;
        for (String r : StubServer.requests()) {
            n += r.contains("/m2/tile/") ? 1 : 0;
        }
        return n;
    }

    /** A surface that draws into a bitmap. */
    private static final class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 300, 300); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
