/*
 * Passes each ImageDecoder header-decoded callback, with all three of its arguments and the native
 * handle fixed at construction, to the static FlutterJNI.b.
 */
package ads.engine;

import android.graphics.ImageDecoder;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final long handle;

    public HeaderDecodedListener(long handle) {
        this.handle = handle;
    }

    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        FlutterJNI.b(this.handle, imageDecoder, imageInfo, source);
    }
}
