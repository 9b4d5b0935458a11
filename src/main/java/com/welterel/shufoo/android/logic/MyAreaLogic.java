/*
 * Wraps the IMyAreaDao supplied by DaoManager to read, update and watch the user's my area, and
 * converts an area to a Tokyo-datum Location.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.location.Location;

import com.welterel.shufoo.android.VoidListener;
import com.welterel.shufoo.android.dao.DaoManager;
import com.welterel.shufoo.android.dao.IMyAreaDao;
import com.welterel.shufoo.android.entities.MyArea;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

public class MyAreaLogic {
    private IMyAreaDao myAreaDao = DaoManager.getMyareaDao();
    
    public MyArea getMyArea(Context context) {
        return myAreaDao.getMyArea(context);
    }
    
    public void updateMyArea(Context context, MyArea myArea) {
        myAreaDao.updateMyArea(context, myArea);
    }
    
    /**
     * Listeners are keyed by identify; the same string must be passed to removeOnMyAreaChanged to
     * detach them.
     */
    public void registerOnMyAreaChanged(String identify, VoidListener listener) {
        myAreaDao.registerOnMyAreaChangedListener(identify, listener);
    }
    
    public void removeOnMyAreaChanged(String identify) {
        myAreaDao.removeOnMyAreaChangedListener(identify);
    }
    
    
    /**
     * Requires a non-null area with non-null lat and lng, because both are unboxed with
     * doubleValue; the WGS coordinates are converted to the Tokyo datum.
     */
    public static final Location getTkyLocation(final MyArea myArea) {
        GeoPoint wgsGeo = new GeoPoint(myArea.getLat().doubleValue(),
                myArea.getLng().doubleValue());
        GeoPoint tkyGeo = MapUtil.wgsToTky(wgsGeo);
        Location tky = new Location("");
        tky.setLatitude(tkyGeo.lat);
        tky.setLongitude(tkyGeo.lng);
        return tky;
    }
}
