// Stand-in for Glide's RequestBuilder (com.github.bumptech.glide:glide, not served here): only the members the app calls.
// It really loads the image: a drawable resource, a file or an http(s) URL is decoded on a worker thread and
// handed to the target on the main thread; on failure the target gets the error drawable. No caches are kept.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each image is decoded at full size and nothing is cached, while real Glide downsamples to the
 * target's size.
 */
public final class RequestBuilder<T> {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private final Context context;
    private final boolean asBitmap;
    private Object model;
    private int errorId;
    private boolean circleCrop;

    RequestBuilder(Context context, boolean asBitmap) {
        this.context = context;
        this.asBitmap = asBitmap;
    }

    public RequestBuilder<T> load(String url) {
        model = url;
        return this;
    }

    public RequestBuilder<T> load(Integer resourceId) {
        model = resourceId;
        return this;
    }

    public RequestBuilder<T> load(File file) {
        model = file;
        return this;
    }

    public RequestBuilder<T> error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    /**
     * The strategy is ignored here, as is skipMemoryCache below, while real Glide caches by them.
     */
    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestBuilder<T> skipMemoryCache(boolean skip) {
        return this;
    }

    public RequestBuilder<T> circleCrop() {
        circleCrop = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public void into(ImageView view) {
        into((Target<T>) (Target<?>) new DrawableImageViewTarget(view));
    }

    /**
     * There is no main-thread check and no cancelling, while real Glide throws off the main thread
     * and clears the target's earlier request, so here an older, slower load can land after a
     * newer one.
     */
    public <Y extends Target<T>> Y into(final Y target) {
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            Object result = null;
            try {
                result = decode();
            } catch (Exception | OutOfMemoryError e) {
                // falls through to the error drawable
            }
            final Object loaded = result;
            main.post(() -> deliver(target, loaded));
        });
        return target;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Target<T> target, Object loaded) {
        if (loaded == null) {
            target.onLoadFailed(drawable(errorId));
        } else {
            target.onResourceReady((T) loaded, null);
        }
    }

    private Object decode() throws Exception {
        Bitmap bitmap = null;
        if (model instanceof Integer) {
            Drawable d = drawable((Integer) model);
            if (d == null) return null;
            if (!asBitmap && !circleCrop) return d;
            bitmap = toBitmap(d);
        } else if (model instanceof File) {
            bitmap = BitmapFactory.decodeFile(((File) model).getPath());
        } else if (model instanceof String) {
            String s = (String) model;
            if (s.startsWith("http://") || s.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();
                try (InputStream in = c.getInputStream()) {
                    if (c.getResponseCode() / 100 == 2) bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    c.disconnect();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(s);
            }
        }
        if (bitmap == null) return null;
        if (circleCrop) bitmap = crop(bitmap);
        return asBitmap ? bitmap : new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable drawable(int id) {
        if (id == 0 || id == -1) return null;
        try {
            return context.getResources().getDrawable(id, context.getTheme());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return b;
    }

    private static Bitmap crop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
