/*
 * Answers status queries and listener registration for a status helper class named at runtime. The
 * class is loaded by reflection and built with this instance as its Context argument. Each of the
 * three overrides rejects a null name, builds a fresh helper through createHelper and returns
 * false whenever construction fails. A missing class or constructor therefore shows up as a false
 * result, not an exception. No helper is kept between calls.
 */
package com.zalrotix.core.geofencing.remote;

import android.content.Context;

import com.zalrotix.api.internal.status.StatusHelper;

import java.lang.reflect.Constructor;

public class RemoteStatusService extends ServiceHelperBase {

    // Instantiates the named class through its (Context) constructor; null if that fails.
    private StatusHelper createHelper(String serviceName) {
        StatusHelper helper;

        try {
            Class<?> clazz = Class.forName(serviceName);
            Class[] argsClass = new Class[]{Context.class};
            Object[] args = new Object[]{this};

            Constructor constructor = clazz.getConstructor(argsClass);
            helper = (StatusHelper) constructor.newInstance(args);
        } catch (Exception e) {
            helper = null;
        }

        return helper;
    }

    @Override
    protected boolean isEnabled(String serviceName) {

        if (serviceName == null) {
            return false;
        }

        // Any failure inside createHelper, including a class that is not a StatusHelper, arrives
        // here as null and yields false.
        StatusHelper helper = createHelper(serviceName);

        if (helper != null) {
            return helper.isEnabled();
        }

        return false;
    }

    @Override
    protected boolean addListener(String serviceName, StatusHelper.Listener listener) {

        if (serviceName == null) {
            return false;
        }

        StatusHelper helper = createHelper(serviceName);

        if (helper != null) {
            helper.addListener(listener);
            // True only means a helper was built and was handed the listener.
            return true;
        }

        return false;
    }

    @Override
    protected boolean removeListener(String serviceName, StatusHelper.Listener listener) {

        if (serviceName == null) {
            return false;
        }

        StatusHelper helper = createHelper(serviceName);

        if (helper != null) {
            helper.removeListener(listener);
            return true;
        }

        return false;
    }
}
