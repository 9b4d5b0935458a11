package com.welterel.shufoo.android.start;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A user's phone has Google Play services; Robolectric's device has none, so it is told here. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesOnTheDevice {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
