// Stand-in for Glide (com.github.bumptech.glide:glide), which no registry here serves: only the members the app calls.
package com.bumptech.glide;

import android.content.Context;

/** Entry point: one request manager per call, bound to the given context's resources. */
public final class Glide {
    private Glide() {}

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
