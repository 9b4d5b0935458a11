// Stand-in for TreasureData's TDCallback (com.treasuredata:td-android-sdk, not served here): only the members the app calls.
package com.treasuredata.android;

public interface TDCallback {
    void onSuccess();

    void onError(String errorCode, Exception e);
}
