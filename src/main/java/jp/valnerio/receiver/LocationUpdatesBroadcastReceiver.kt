package jp.valnerio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import jp.valnerio.manager.location.BbLocationManager

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return

        when (intent.action) {
            ACTION_PROCESS_UPDATES -> {
                val locationManager = BbLocationManager.getInstance(context)
                // While location updates are stopped, each update stops them again and is
                // otherwise ignored: nothing is stored, evaluated or logged.
                if (!locationManager.isRunning) {
                    locationManager.stopRequestLocation()
                    return
                }
                // The location (geofence status, beacon list refresh by distance, delegate and
                // behaviour log) is handled by BbLocationManager.
                val location = LocationResult.extractResult(intent)?.lastLocation ?: return
                locationManager.onUpdateLocation(location)
            }
        }
    }

    companion object {
        internal const val PACKAGE_NAME = "jp.valnerio.receiver"

        internal const val ACTION_PROCESS_UPDATES =
            "$PACKAGE_NAME.LocationUpdatesBroadcastReceiver.action.PROCESS_UPDATES"

        private const val EXTRA_LOCATION_RESULT =
            "com.google.android.gms.location.EXTRA_LOCATION_RESULT"

        private const val ANDROIDX_EXTRA_LOCATION_RESULT_BYTES =
            "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES"
    }
}
