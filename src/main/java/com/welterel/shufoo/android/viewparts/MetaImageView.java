/*
 * An ImageView that carries a flag saying whether its image has been resized. This class never
 * reads the flag itself, so its meaning rests on the code that sets it.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * MetaImage画像用のImageView
 */
public class MetaImageView extends ImageView {

    // 画像がリサイズ済みかどうか true:リサイズ済み false:リサイズなし
    private boolean mIsResize = false;

    public MetaImageView(Context context) {
        super(context);
    }

    public MetaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isResize() {
        return mIsResize;
    }

    public void setResize(boolean mIsResize) {
        this.mIsResize = mIsResize;
    }
}
