/*
 * Nested scroll view that reports opaque white as its solid background color, so its fading edges
 * are drawn in white.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * 影背景色改ScrollView
 */
public class WhiteShadowScrollView extends NestedScrollView {
    public WhiteShadowScrollView(@NonNull Context context) {
        super(context);
    }

    public WhiteShadowScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WhiteShadowScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * View consults getSolidColor when drawing fading edges; a non-zero value makes it draw each
     * edge as a gradient of this color, here white.
     */
    @Override
    public int getSolidColor() {
        return Color.rgb(0xff, 0xff, 0xff);
    }
}
