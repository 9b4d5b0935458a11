// Stand-in for Glide's DrawableImageViewTarget (com.github.bumptech.glide:glide, not served here): shows the result in its view.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;

public class DrawableImageViewTarget implements Target<Drawable> {
    protected final ImageView view;

    public DrawableImageViewTarget(ImageView view) {
        this.view = view;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        view.setImageDrawable(resource);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // A null error drawable leaves the old image here, while real Glide clears the view.
        if (errorDrawable != null) view.setImageDrawable(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        view.setImageDrawable(placeholder);
    }
}
