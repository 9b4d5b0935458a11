/*
 * Requests one network location fix and, if none arrives within 10 seconds, falls back to the
 * newer of the GPS and network last-known locations, handing the result to a
 * LocationLogicListener. getCurrentLocation stores the listener and manager in fields that
 * onLocationChanged and removeUpdates read later. When GPS is disabled it reports that at once and
 * requests nothing. A fix that arrives first cancels the timer; when the timer fires, it removes
 * the pending request before it reads the last-known values. The live fix arrives on the main
 * looper and the fallback posts to the main looper, so the listener is called on the main thread
 * either way.
 */
package com.welterel.shufoo.android.logic;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class LocationLogic implements LocationListener {
    private Timer mLocationTimer;
    private LocationLogicListener mLocationLogicListener;
    private LocationManager mLocationManager;

    public interface LocationLogicListener {
        public void onLocationResponse(Location location);
        public void onLocationProviderNotEnabled();
    }

    public void getCurrentLocation(final LocationManager locationManager, LocationLogicListener listener) {
        mLocationLogicListener = listener;
        mLocationManager = locationManager;

        // GPS must be enabled even though the live request below uses the network provider, so
        // this check decides whether any lookup happens.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationLogicListener.onLocationProviderNotEnabled();
            return;
        }

        // Inside the anonymous TimerTask, `this` would be the task, so the outer instance is
        // captured here for removeUpdates.
        final LocationLogic locationLogic = this;
        final Timer timer = new Timer();
        mLocationTimer = timer;
        mLocationTimer.schedule(

            new TimerTask() {
                @Override
                public void run() {
                    // Withdrawing the single-update request keeps a late network fix from reaching
                    // onLocationChanged after the fallback has answered.
                    locationManager.removeUpdates(locationLogic);
                    // The Timer's thread runs this one task only, so it is ended here.
                    timer.cancel();

                    Location lastLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location lastLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if(lastLocationGPS == null && lastLocationNetwork == null) {
                        // Posted to the main looper, like the non-null result below.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mLocationLogicListener.onLocationResponse(null);
                            }
                        });
                    }else{
                        final Location location;
                        // Both are present: for example, a GPS time of 1000 and a network time of
                        // 2000 pick the network location, and equal times keep GPS.
                        if(lastLocationGPS != null && lastLocationNetwork != null) {
                            // 両方ある場合は新しい方を使う.
                            location = lastLocationGPS.getTime() < lastLocationNetwork.getTime() ? lastLocationNetwork : lastLocationGPS;
                        }else if(lastLocationGPS != null) {
                            location = lastLocationGPS;
                        }else{
                            location = lastLocationNetwork;
                        }

                        // リスナーはメインスレッドで呼び出す.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mLocationLogicListener.onLocationResponse(location);
                            }
                        });
                    }
                }
            }, 10000
        );
        // With the main looper given here, onLocationChanged runs on the main thread, matching the
        // fallback's posts.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
    }

    /**
     * Before getCurrentLocation has run, mLocationManager is null and this does nothing; it does
     * not cancel the fallback timer.
     */
    public void removeUpdates() {
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cancelling the timer stops the fallback from producing a second response for the same
        // request.
        if(mLocationTimer != null) mLocationTimer.cancel();
        if(mLocationLogicListener != null) mLocationLogicListener.onLocationResponse(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Uses no instance state; the result may be null when GPS has no stored fix.
     */
    public static Location getGpsLastKnownLocation(LocationManager locationManager){
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
