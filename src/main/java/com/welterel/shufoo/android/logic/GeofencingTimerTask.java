/*
 * Wraps a one-shot java.util.Timer that, after the wait, asks the shared GeofencingLogic whether
 * its geo point is still tracked and, if so, requests the latest notice. setGeoKokochiraDataBean
 * must come before execute, since run reads the bean.
 */
package com.welterel.shufoo.android.logic;

import com.welterel.shufoo.android.api.GeoKokochiraDataBean;
import com.welterel.shufoo.android.helper.GeofencingHelper;

import java.util.Timer;
import java.util.TimerTask;

public class GeofencingTimerTask {

    private static final String TAG = "GeofencingTimerTask";

    private Timer mTimer;
    private TimerTask mTimerTask;
    private long mDelay;
    /**
     * GeofencingLogic passes false, so the timer thread is not a daemon.
     */
    private boolean mIsDaemon;
    private GeoKokochiraDataBean mGeoKokochiraDataBean;

    public GeofencingTimerTask(long delay, boolean isDaemon) {

        this.mDelay = delay;
        this.mIsDaemon = isDaemon;
    }

    public void setGeoKokochiraDataBean(GeoKokochiraDataBean geoKokochiraDataBean) {

        this.mGeoKokochiraDataBean = geoKokochiraDataBean;
    }

    public void execute() {

        mTimerTask = new TimerTask() {
            @Override
            public void run() {

                boolean isGeo = GeofencingHelper.getGeofencingLogic().checkGeoPointStay(mGeoKokochiraDataBean.getGeoPointId());

                if (isGeo) {

                    GeofencingHelper.getGeofencingLogic().startApiGetLatestKokochiraData(mGeoKokochiraDataBean.getKokoId(), mGeoKokochiraDataBean.getGeoPointId());
                    // The task runs once; cancelling ends the Timer's thread after the request is
                    // sent.
                    GeofencingTimerTask.this.cancel();

                } else {

                    //タイマー処理をキャンセル
                    GeofencingTimerTask.this.cancel();
                }
            }
        };

        mTimer = new Timer(mIsDaemon);
        mTimer.schedule(mTimerTask, mDelay);
    }

    public void cancel() {

        // Safe to call more than once, since the Timer is cleared after the first call.
        if (mTimer == null) {
            return;
        }
        mTimer.purge();
        mTimer.cancel();
        mTimer = null;
    }
}
