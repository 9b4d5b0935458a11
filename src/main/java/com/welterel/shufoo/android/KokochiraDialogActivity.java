/*
 * Hosts a KokochiraDialog for a LatestKokochiraDataBean passed in the launching intent and
 * finishes when that dialog is dismissed. onCreate shows dialog id 0 through the showDialog,
 * onCreateDialog and createDialog chain, or finishes at once when the extra is missing or reading
 * it throws. onPause records a pause time through ActivityResumeChecker unless the activity is
 * finishing, and onResume finishes when that checker reports the activity is no longer alive. A
 * new intent restarts the activity with that intent.
 */
package com.welterel.shufoo.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.welterel.shufoo.android.api.LatestKokochiraDataBean;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.util.ActivityResumeChecker;

public class KokochiraDialogActivity extends FragmentActivity {

    private static final String TAG = "KokochiraDialogActivity";

    /**
     * Must be set before showDialog(0), because createDialog passes it to the dialog.
     */
    private LatestKokochiraDataBean mLatestKokochiraDataBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

        Intent intent = getIntent();
        if (intent != null) {
            // ここチラの最新データ
            mLatestKokochiraDataBean = (LatestKokochiraDataBean) intent.getSerializableExtra("key_kokochira_latest_data_");

            if (mLatestKokochiraDataBean != null) {

                showDialog(0);

                // Returning skips the finish below, so the activity stays alive while the dialog
                // shows.
                return;

            }

        }

        } catch (Exception e) {

            Log.d(TAG, e.getMessage());

        }

        finish();  // この行を通った場合は破棄状態

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    private KokochiraDialog createDialog(int id) {

        KokochiraDialog dialog = null;
        switch (id) {

            case 0:

               dialog = new KokochiraDialog(
                        this, R.style.PushDialogTheme, mLatestKokochiraDataBean);

                // Either dialog button calls dismiss, so dismissal always finishes this activity
                // and it never outlives its dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // Not cancelable, so only the dialog's buttons can end it.
                dialog.setCancelable(false);

                DialogLogic.addReference(dialog);

                break;

            // Any other ID returns null, so no dialog is created.
            default:

                break;

        }

        return dialog;

    }

    @Override
    protected void onResume() {

        super.onResume();

        boolean isAliveActivity = ActivityResumeChecker.isAliveActivity();
        if (isAliveActivity) {
            ActivityResumeChecker.clearLastPauseDate();
        } else {
            // When the checker rejects a resume, the activity finishes instead of showing the
            // dialog again.
            finish();
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (isFinishing() == false) {
            ActivityResumeChecker.updateLastPauseDate();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so getIntent returns the new intent, which startActivity
        // relaunches after finish.
        setIntent(intent);
        finish();  // アクティビティー破棄
        startActivity(getIntent());  // アクティビティー再起動
    }

}
