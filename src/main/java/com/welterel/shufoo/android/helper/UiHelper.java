/*
 * Null-tolerant shortcuts for common view operations. Each safe method looks up a view by ID under
 * an activity or parent view and applies one change. It catches the NullPointerException raised
 * when the lookup or the parent is null, so a missing view becomes a silent no-op or a default
 * value. The other methods show or hide the soft keyboard, fade a view out and then set it GONE,
 * and show a long snackbar with a close action and white multi-line text.
 */
package com.welterel.shufoo.android.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.welterel.shufoo.android.R;

import java.util.concurrent.TimeUnit;

public abstract class UiHelper {

    public static void safeSetVisibility(Activity activity, int viewId, int visibility) {
        try {
            // A missing ID makes findViewById return null, and the call on it throws
            // NullPointerException, which the catch absorbs.
            activity.findViewById(viewId).setVisibility(visibility);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetVisibility(View parentView, int viewId, int visibility) {
        try {
            parentView.findViewById(viewId).setVisibility(visibility);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetOnClickListener(Activity parentActivity, int viewId, View.OnClickListener listener) {
        try {
            parentActivity.findViewById(viewId).setOnClickListener(listener);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetOnClickListener(View parentView, int viewId, View.OnClickListener listener) {
        try {
            parentView.findViewById(viewId).setOnClickListener(listener);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetText(Activity activity, int viewId, String text) {
        try {
            // The cast to TextView is unchecked, so a view of another type throws
            // ClassCastException, which is not caught.
            TextView v = activity.findViewById(viewId);
            v.setText(text);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetText(View parentView, int viewId, String text) {
        try {
            TextView v = parentView.findViewById(viewId);
            v.setText(text);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetText(View parentView, int viewId, int stringId, Context context) {
        try {
            // The string is resolved before the lookup; a null context is absorbed by the same
            // catch.
            String text = context.getString(stringId);
            TextView v = parentView.findViewById(viewId);
            v.setText(text);
        } catch (NullPointerException ignore) {}
    }

    public static String safeGetText(View parentView, int viewId) {
        try {
            TextView v = parentView.findViewById(viewId);
            return v.getText().toString();
        } catch (NullPointerException ignore) {}
        // A missing view returns an empty string, the same as a view with no text.
        return "";
    }

    public static void safeSetImageResource(View parentView, int viewId, int resId) {
        try {
            ImageView v = parentView.findViewById(viewId);
            v.setImageResource(resId);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetImageWithPicasso(Context context, View parentView, int viewId, String imageUrl) {
        try {
            ImageView v = parentView.findViewById(viewId);
            // The null check returns early, while the catch still covers a null parentView.
            // Picasso then loads the image into the view asynchronously.
            if (v == null) {
                return;
            }
            Picasso.get().load(imageUrl).into(v);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetCheckState(View parentView, int viewId, boolean isChecked) {
        try {
            CompoundButton cb = parentView.findViewById(viewId);
            cb.setChecked(isChecked);
        } catch (NullPointerException ignore) {}
    }

    public static void safeSetAlpha(View parentView, int viewId, float alpha) {
        try {
            View v = parentView.findViewById(viewId);
            v.setAlpha(alpha);
        } catch (NullPointerException ignore) {}
    }

    public static float safeGetAlpha(View parentView, int viewId) {
        try {
            View v = parentView.findViewById(viewId);
            return v.getAlpha();
        } catch (NullPointerException ignore) {
            return 1.0f;// Viewが取得できない場合は不透明として扱う
        }
    }

    public static void showSoftwareKeyboard(Context context, View parentView, int viewId) {
        try {
            View v = parentView.findViewById(viewId);
            // Focus is requested before showSoftInput so the keyboard attaches to this view. A
            // missing view or null context skips both steps.
            v.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(v, 0);
        } catch (NullPointerException ignore) {}
    }

    public static void safeRequestFocus(View parentView, int viewId) {
        try {
            View v = parentView.findViewById(viewId);
            v.requestFocus();
        } catch (NullPointerException ignore) {}
    }

    public static void safeAddView(View parentView, int viewId, View view) {
        try {
            ViewGroup v = parentView.findViewById(viewId);
            v.addView(view);
        } catch (NullPointerException ignore) {}
    }

    public static void hideSoftwareKeyboard(Context context, View parentView) {
        // Unlike the safe methods, there is no guard here: a null context or parentView throws.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(parentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void fadeOutView(long durationSeconds, final View view) {
        // 二重処理防止
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        final AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        // animation を設定
        alpha.setDuration(TimeUnit.SECONDS.toMillis(durationSeconds));
        // アニメーション終了時のTransformationを残す
        // アニメーション後のAlpha値を0にしているのでこの設定を false にすると値が戻ってしまう
        alpha.setFillAfter(true);
        // animationの終了を監視
        alpha.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE at the end also makes any later call return at the visibility
                // check.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        }));
        view.startAnimation(alpha);
    }

    public static void showSnackbarLong(final Context context, View parentView, String message) {
        final Snackbar sb = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG);
        // The close action dismisses the snackbar before its long duration runs out.
        sb.setAction(R.string.button_name_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sb.dismiss();
            }
        });
        // 文字色・行数を変更
        View sbView = sb.getView();
        // Looks up the message TextView inside the Material snackbar view, then makes it white and
        // allows up to five lines.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        textView.setMaxLines(5);
        sb.show();
    }
}
