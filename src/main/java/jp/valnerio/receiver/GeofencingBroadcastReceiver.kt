/*
 * Only its own PROCESS_UPDATES action is handled, and any other action is ignored without logging.
 * The running check comes first, so a stopped BbGeofenceManager gets stopScan even when the event
 * carries no geofences. Otherwise each triggering geofence's requestId is passed to onEnter or
 * onExit.
 */
package jp.valnerio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent
import jp.valnerio.manager.geofence.BbGeofenceManager

/**
 * Reads the geofence transition that Play services delivers by PendingIntent through
 * GeofencingEvent.fromIntent and hands each triggering geofence's ENTER or EXIT to BbGeofenceManager.
 */
class GeofencingBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            return
        }
        when (intent.action) {
            "jp.valnerio.receiver.GeofencingBroadcastReceiver.action.PROCESS_UPDATES" -> {
                // fromIntent can return null, and the safe call in the next check treats a null
                // event the same as one with no triggering geofences.
                val geofencingEvent: GeofencingEvent? = GeofencingEvent.fromIntent(intent)
                val geofenceManager = BbGeofenceManager.getInstance(context)
                when {
                    !geofenceManager.isRunning -> {
                        geofenceManager.stopScan()
                    }
                    geofencingEvent?.triggeringGeofences == null -> {
                        // 検出ジオフェンスなし
                        return
                    }
                    else -> {
                        val geos = geofencingEvent.triggeringGeofences
                        geos?.let {
                            for (geo in it) {
                                val requestId = geo.requestId
                                // An event carries one transition shared by all its geofences, so
                                // an ENTER event with two geofences calls onEnter twice, once per
                                // requestId. DWELL and other transitions are skipped by continue.
                                when (geofencingEvent.geofenceTransition) {
                                    com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER -> {
                                        geofenceManager.onEnter(requestId)
                                    }
                                    com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT -> {
                                        geofenceManager.onExit(requestId)
                                    }
                                    else -> continue
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
