// Stand-in for Glide's DiskCacheStrategy (com.github.bumptech.glide:glide, not served here): the stand-in keeps no disc cache.
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();
    public static final DiskCacheStrategy NONE = new DiskCacheStrategy();

    private DiskCacheStrategy() {}
}
