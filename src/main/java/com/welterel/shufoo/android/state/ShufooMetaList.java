/*
 * Handles a meta-list scheme whose metadata is a comma-separated string. The first field becomes
 * the chirashi ID passed to the meta list screen. When there are at least three fields, a click
 * event is also sent through the hosting activity before the transition.
 */
package com.welterel.shufoo.android.state;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.TransitionHelper;

public class ShufooMetaList implements SchemeRunner {
    private String mShopId;
    private String mMetaId;
    private ShufooBaseWebFragment mFragment;
    
    public ShufooMetaList(ShufooBaseWebFragment fragment,
                          String shopId, String metaId){
        mFragment = fragment;
        mShopId = shopId;
        mMetaId = metaId;
    }

    @Override
    public void run() {
        callMetaList(mShopId, mMetaId);
    }

    private void callMetaList(@NonNull String shopId, @Nullable String metadata) {
        // With null or empty metadata no split happens, and that value is passed through unchanged
        // as the chirashi ID.
        String chirashiId = metadata;
        if (!TextUtils.isEmpty(metadata)) {
            String[] metaSet = metadata.split(",");
            chirashiId = metaSet[0];
            sendTDMetaClick(metaSet, shopId);
        }

        TransitionHelper.callMetaListFragment(mFragment.getActivity(), shopId, chirashiId);
    }

    private void sendTDMetaClick(String[] metaSet, String shopId) {
        if (mFragment.getActivity() == null) return;

        // Fields are read by position: 0 is the chirashi ID, 1 the staff ID, 2 the content ID. For
        // example "c1,s9,k7" logs chirashi c1, staff s9, content k7, while "c1,s9" logs nothing.
        if (metaSet.length < 3) {
            return;
        }

        String chirashiId = metaSet[0];
        String chirashiContentId = metaSet[2];
        String staffId = metaSet[1];

        // The host activity must be a BaseFragmentActivity, otherwise this cast throws.
        BaseFragmentActivity activity = (BaseFragmentActivity) mFragment.getActivity();
        activity.sendTDClickMeta(chirashiId, shopId, chirashiContentId, staffId, null);
    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
