/*
 * Shows a terms-of-use consent dialog whose agree button stays disabled until a checkbox is
 * ticked, and reports the user's choice through OnOptListener. The app name travels in the
 * fragment arguments. onAttach takes the listener from the host activity, either directly or
 * through OnOptListenerProvider. onCreateDialog builds the dialog, ties the checkbox to the agree
 * button and links part of the wording to TermsOfServiceActivity. onSaveInstanceState keeps the
 * checkbox state across recreation.
 */
package com.zalrotix.api.util.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrotix.R;

/**
 * 利用規約への同意を求めるダイアログ
 * チェックボックスにチェックするまでOKボタンは押せない。
 */
public final class OptInDialogFragment extends DialogFragment {

    /**
     * OptInダイアログのユーザ入力情報を受け取るインターフェース<br>
     * ダイアログのOKボタンが押下された時、キャンセルボタンが押下された時のイベントを知ることができる
     */
    public interface OnOptListener {
        /**
         * ユーザがDialogのボタン(OK or キャンセル)を押下した時のイベントを通知する
         *
         * @param accept ユーザがOKボタンをタップした時はtrue、キャンセルボタンをタップした時はfalse
         */
        void onOpted(boolean accept);
    }

    /**
     * OptListenerを提供するインターフェース
     */
    public interface OnOptListenerProvider {
        /**
         * Used only when the activity does not itself implement OnOptListener. Returning null
         * makes onAttach throw.
         */
        OnOptListener provideListener();
    }

    private OnOptListener listener;
    private Context context;
    private CheckBox checkBox;

    /**
     * 生成
     *
     * @param displayAppName DialogのTitleに表示するAppName
     * @throws java.lang.IllegalArgumentException displayAppNameがnullまたは空文字の場合
     */
    public static OptInDialogFragment newDialog(final String displayAppName) {
        if (TextUtils.isEmpty(displayAppName)) {
            throw new IllegalArgumentException("displayAppName must not be null or empty.");
        }
        final OptInDialogFragment instance = new OptInDialogFragment();
        final Bundle args = new Bundle();
        // Stored in the arguments rather than a field, so the name is still there when the
        // framework recreates the fragment and onCreateDialog reads it.
        args.putString("displayAppName", displayAppName);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the clickable wording can start the terms activity from it.
        context = activity;
        OnOptListener listener;
        // An activity that implements both interfaces is used directly as the listener, and the
        // provider is never asked.
        if (activity instanceof OnOptListener) {
            listener = (OnOptListener) activity;
        } else if (activity instanceof OnOptListenerProvider) {
            listener = ((OnOptListenerProvider) activity).provideListener();
            if (listener == null) {
                throw new IllegalArgumentException("OnOptListener must not be null.");
            }
        } else {
            throw new IllegalArgumentException("activity must implements OnOptListener or OnOptListenerProvider.");
        }
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final String appName = getArguments().getString("displayAppName");

        Activity activity = getActivity();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.opt_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(appName);
        builder.setView(view);
        // Each button reports its choice before the dialog closes. The null check covers a
        // listener that was never attached.
        builder.setNegativeButton(activity.getString(R.string.opt_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (OptInDialogFragment.this.listener != null) {
                    OptInDialogFragment.this.listener.onOpted(false);
                }
            }
        });
        builder.setPositiveButton(activity.getString(R.string.opt_btn_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (OptInDialogFragment.this.listener != null) {
                    OptInDialogFragment.this.listener.onOpted(true);
                }
            }
        });

        final AlertDialog dialog = builder.create();

        checkBox = view.findViewById(R.id.agree_chk);

        // 回転時のチェック情報の復元
        if (savedInstanceState != null) {
            // Restored before the change listener is attached, so the restore fires no change
            // callback. The show listener below applies the value to the agree button.
            boolean isChecked = savedInstanceState.getBoolean("checkBox");
            checkBox.setChecked(isChecked);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // Unticking disables agree again, so the positive choice is possible only while
                // the box is ticked.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(activity.getString(R.string.opt_wording_2));
        // The clickable range uses fixed character offsets into the opt_wording_2 text. That text
        // must stay at least 19 characters long, or setSpan throws.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (OptInDialogFragment.this.context != null) {
                    Intent intent = new Intent(OptInDialogFragment.this.context, TermsOfServiceActivity.class);
                    OptInDialogFragment.this.context.startActivity(intent);
                }
            }
        }, 15, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView wordingView = view.findViewById(R.id.opt_wording_2);
        wordingView.setText(ssb);
        // LinkMovementMethod is what lets taps reach the ClickableSpan.
        wordingView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface shownDialog) {
                // Sets the agree button's first state when the dialog appears: disabled on a fresh
                // dialog, enabled if a ticked box was restored.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(OptInDialogFragment.this.checkBox != null ? OptInDialogFragment.this.checkBox.isChecked() : false);
            }
        });

        // Back presses and outside taps do not dismiss the dialog, so the user has to close it
        // with one of the two buttons.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (checkBox != null) {
            // Read back under the same key in onCreateDialog.
            outState.putBoolean("checkBox", checkBox.isChecked());
        }
    }
}
