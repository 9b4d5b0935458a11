package jp.co.belralor.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.welterel.shufoo.android.start.Launch;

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

    /** Two stacked tile versions whose names have the same character sum keep their own tiles in the cache. */
    @Test
    public void twoMapsKeepTheirOwnTilesInTheCache() {
        TileCacheManager cache = new TileCacheManager(RuntimeEnvironment.getApplication());
        Tile tile = new Tile(29105, 12902, 15);
        cache.addBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), tile, "BelralorMap20240401");
        assertNull(cache.cachedBitmap(tile, "BelralorMap20240410"));
    }

    /** Zooming before the surface is created, and moving the map after it is destroyed, neither crash nor hang. */
    @Test
    public void zoomsBeforeTheSurfaceAndMovesAfterIt() throws Exception {
        MapView view = new MapView(RuntimeEnvironment.getApplication(), "shufoo-map-key");
        view.layout(0, 0, 300, 300);
        view.setCenter(new GeoPoint(35.681236, 139.767125));
        view.zoomIn();
        view.zoomOut();
        BitmapHolder holder = new BitmapHolder();
        view.surfaceChanged(holder, 0, 300, 300);
        view.surfaceCreated(holder);
        Launch.waitFor(() -> holder.frames.get() >= 2);
        view.surfaceDestroyed(holder);
        Thread move = new Thread(() -> view.setCenter(new GeoPoint(35.6897, 139.7005)));
        move.setDaemon(true);
        move.start();
        move.join(5000);
        assertFalse(move.isAlive());
    }

    /** Shows a map on a surface until a frame drawn after every fetched tile came in asks for none; returns the tiles fetched. */
    private static int drawMap(Context context) {
        int before = tileRequests();
        MapView view = new MapView(context, "shufoo-map-key");
        view.setDiskCacheCapacity(200);
        view.layout(0, 0, 300, 300);
        view.setCenter(new GeoPoint(35.681236, 139.767125));
        view.setZoom(14f);
        BitmapHolder holder = new BitmapHolder();
        view.surfaceChanged(holder, 0, 300, 300);
        view.surfaceCreated(holder);
        // the tiles asked for and not yet in the cache
        Set<?> fetching = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mTileTask"), "mTmpTileKeySet");
        int[] last = {-1, -2}; // the tile requests and the frame at the last look
        Launch.waitFor(() -> {
            int frame = holder.frames.get();
            if (frame < last[1] + 2) {
                return false; // a whole frame is drawn between two looks
            }
            boolean done = last[0] == tileRequests() && fetching.isEmpty();
            last[0] = tileRequests();
            last[1] = frame;
            return done;
        });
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
    static final class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        final AtomicInteger frames = new AtomicInteger();
        @Override public Canvas lockCanvas() { frames.incrementAndGet(); return new Canvas(bitmap); }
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
