/*
 * Text view that, outside the layout editor, reads a font asset path from its WebFontTextView
 * styled attribute, loads that asset as a typeface and applies it while keeping the text style the
 * superclass already resolved.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;

/**
 * WebFontフォントを使用したい時に使用するTextView
 */
public class WebFontTextView extends AppCompatTextView {

    public WebFontTextView(Context context) {
        this(context, null);
    }

    public WebFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout editor preview runs in edit mode; there the asset font is not loaded and the
        // default typeface stays.
        if (isInEditMode()) {
            return;
        }

        TypedArray font = context.obtainStyledAttributes(attrs, R.styleable.WebFontTextView);

        if (font == null) {
            return;
        }

        // Index 0 is the first attribute of the WebFontTextView styleable; an absent or empty
        // value leaves the default typeface in place.
        String fontPath = font.getString(0);

        if (TextUtils.isEmpty(fontPath)) {
            font.recycle();
            return;
        }

        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);

        // Reuse the current style so that a bold or italic textStyle set in XML is kept when the
        // loaded typeface replaces the old one.
        int face = getTypeface() != null ? getTypeface().getStyle() : 0;

        if (tf != null) {
            this.setTypeface(tf, face);
        } else {
            if (Constants.isDebug) {
                Log.d("WebFontTextView", "error");
            }
        }

        font.recycle();
    }
}
