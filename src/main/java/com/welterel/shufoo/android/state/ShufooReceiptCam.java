/*
 * Starts the receipt camera from a scheme path. The path is parsed into receipt camera info, which
 * is stored on the fragment and then read back from it. If parsing yields null, nothing is
 * launched. Otherwise ReceiptCameraActivity starts with the shot limit as an extra.
 */
package com.welterel.shufoo.android.state;

import android.content.Intent;

import com.welterel.shufoo.android.ReceiptCameraActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.SchemeParser;

public class ShufooReceiptCam implements SchemeRunner {
    private String mPath;
    private ShufooBaseWebFragment mFragment;

    public ShufooReceiptCam(ShufooBaseWebFragment fragment, String path) {
        mFragment = fragment;
        mPath = path;
    }

    @Override
    public void run() {
        callReceiptCamera(mPath);
    }

    private void callReceiptCamera(String path) {
        mFragment.setReceiptCameraInfo(SchemeParser.shufooreceiptcam(path));
        SchemeParser.ReceiptCameraInfo receiptCameraInfo = mFragment.getReceiptCameraInfo();
        if (receiptCameraInfo == null) {
            return;
        }
        Intent intent = new Intent(mFragment.getActivity(), ReceiptCameraActivity.class);
        intent.putExtra("take_picture_limit", receiptCameraInfo.getShotsNum());
        // Request code 2 is what the fragment's onActivityResult receives to recognise this
        // camera's result.
        mFragment.startActivityForResult(intent, 2);
    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
