package com.welterel.shufoo.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.entities.TodayDeliveryTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** My area and the delivery times, kept in preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void myAreaIsKeptAndDeleted() {
        IMyAreaDao dao = DaoManager.getMyareaDao();
        assertNull(dao.getMyArea(context));
        boolean[] notified = {false};
        dao.registerOnMyAreaChangedListener("test", () -> notified[0] = true);
        MyArea area = new MyArea();
        area.setLat(35.681236);
        area.setLng(139.767125);
        dao.updateMyArea(context, area);
        assertTrue(notified[0]);
        assertEquals(35.681236, dao.getMyArea(context).getLat(), 0);
        assertEquals(139.767125, dao.getMyArea(context).getLng(), 0);
        dao.removeOnMyAreaChangedListener("test");
        MyAreaDao.deleteMyArea(context);
        assertNull(dao.getMyArea(context));
    }

    @Test
    public void todayDeliveryTimeIsKept() {
        TodayDeliveryTimeDao dao = new TodayDeliveryTimeDao();
        TodayDeliveryTime time = dao.getTodayDeliveryTime(context);
        time.setDeliveryTime(8);
        time.setDeliveryMinute(30);
        time.setLeaveFlag(true);
        dao.updateDeliveryTime(context, time);
        TodayDeliveryTime read = dao.getTodayDeliveryTime(context);
        assertEquals(Integer.valueOf(8), read.getDeliveryTime());
        assertEquals(Integer.valueOf(30), read.getDeliveryMinute());
        assertTrue(read.getLeaveFlag());
    }
}
