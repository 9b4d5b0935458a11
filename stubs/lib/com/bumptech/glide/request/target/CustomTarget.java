// Stand-in for Glide's CustomTarget (com.github.bumptech.glide:glide, not served here): only the members the app calls.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

public abstract class CustomTarget<T> implements Target<T> {
    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
