// Stand-in for Glide's Transition (com.github.bumptech.glide:glide, not served here): the stand-in animates nothing and passes null.
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
