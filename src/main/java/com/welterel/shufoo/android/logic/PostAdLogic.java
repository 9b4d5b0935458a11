/*
 * Decides whether a newer post ad must be shown by chaining two asynchronous callbacks.
 * checkAdUpdate starts an APIPostAd request, postAdContentsDidLoad keeps the returned list in
 * mAdList and asks for the server time, and serverTimeDidLoad picks an ad and reports it to the
 * holder. mContext, mHolder and mAdList carry state between these steps, so checkAdUpdate must run
 * before either callback. The picked ad is compared with the one stored through PostAdDao.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIPostAd;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.dao.PostAdDao;
import com.welterel.shufoo.android.entities.PostAd;
import com.welterel.shufoo.android.util.AndroidUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

public class PostAdLogic implements APIPostAd.APIPostAdHolder, APIServerTime.ServerTimeHolder {

    private PostAdDao postAdDao = new PostAdDao();
    /**
     * Held weakly so a pending request does not keep the holder alive; if the holder has been
     * collected, the callbacks drop the result.
     */
    private WeakReference<PostAdUpdateHolder> mHolder;
    private Context mContext;
    private List<PostAd> mAdList;

    public PostAd getAd(Context context) {
        return postAdDao.getAd(context);
    }

    public void updateAd(Context context, PostAd ad) {
        postAdDao.updateAd(context, ad);
    }

    public void deleteAd(Context context) {
        postAdDao.deleteAd(context);
    }

    public Date getLastModified(URL url) {
        try {
            URLConnection connection = url.openConnection();
            // URLConnection.getLastModified returns 0 when the header is absent, which gives a
            // Date at the epoch rather than null; null is returned only when opening the
            // connection throws IOException.
            long milliSeconds = connection.getLastModified();
            return new Date(milliSeconds);
        } catch (IOException e) {
            return null;
        }
    }

    public void checkAdUpdate(Context context, PostAdUpdateHolder holder) {
        this.mContext = context;
        mHolder = new WeakReference<PostAdUpdateHolder>(holder);
        // With the no-service flag set, the holder is answered at once with no error, no update
        // and no ad, and no request is made.
        if (AndroidUtil.getNoServiceFlag(context)) {
            holder.postAdDidUpload(null, false, null);
            return;
        }

        new APIPostAd(this).start();
    }

    public interface PostAdUpdateHolder {
        void postAdDidUpload(Exception e, boolean isUpdated, PostAd ad);
    }

    @Override
    public void postAdContentsDidLoad(Exception error, List<PostAd> results) {
        if (error != null) {
            PostAdUpdateHolder holder = mHolder.get();
            if (holder != null) holder.postAdDidUpload(error, false, null);
            return;
        }
        mAdList = results;
        APIServerTime.getServerTime(this);
    }

    @Override
    public void serverTimeDidLoad(Exception error, Date serverTime) {
        PostAdUpdateHolder holder = mHolder.get();
        if (holder == null) return;
        if (serverTime == null) {
            holder.postAdDidUpload(error, false, null);
            return;
        }
        // The time gap is stored before the error check, so a server time that arrives together
        // with an error still updates it.
        Common.setTimeGap(mContext, serverTime);
        if (error != null) {
            holder.postAdDidUpload(error, false, null);
            return;
        }

        PostAd ad = null;

        PostAd latestAd = getAd(mContext);

        // first ad whose publish start time has already passed
        for (PostAd current : mAdList) {
            // The comparison is strict, so an ad starting exactly at server time is skipped, and
            // the pick depends on list order; e.g. with starts [10:00, 09:00] and server time
            // 09:30, 10:00 fails and 09:00 is taken.
            if (current.getPublishStartTime().getTime() < serverTime.getTime()) {
                ad = current;
                break;
            }
        }

        // No ad has started yet, so the stored ad is not reported and the holder gets isUpdated
        // false with a null ad.
        if (ad == null) {
            latestAd = null;
        } else {
            // A missing stored ad, or any difference in URL, last-modified value or start time,
            // counts as an update; equals is called on the stored ad's values, so those must be
            // non-null.
            if (latestAd == null
                    || !latestAd.getUrl().equals(ad.getUrl())
                    || !latestAd.getLastModified().equals(ad.getLastModified())
                    || !latestAd.getPublishStartTime().equals(ad.getPublishStartTime())) {

                latestAd = ad;
                holder.postAdDidUpload(null, true, latestAd);
                return;
            }
        }

        // Reached when the pick matches the stored ad, which is returned unchanged with isUpdated
        // false.
        holder.postAdDidUpload(null, false, latestAd);
    }
}
