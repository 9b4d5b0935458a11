package jp.valnerio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcel
import geofence.GeofenceManager
import geofencing.GeofenceTransitionEvent
import u4.m_2

/**
 * Builds the transition event from the raw intent extras by their key names, so key or format
 * changes break decoding.
 */
class GeofencingBroadcastReceiver : BroadcastReceiver() {

    @Suppress("UNCHECKED_CAST")
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            return
        }
        when (intent.action) {
            "jp.valnerio.receiver.GeofencingBroadcastReceiver.action.PROCESS_UPDATES" -> {
                val gmsErrorCode: Int = intent.getIntExtra("gms_error_code", -1)
                // Anything other than ENTER, EXIT or DWELL is normalized to -1, so unknown values
                // fall through to the skip branch below.
                var geofenceTransition: Int = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1)
                geofenceTransition =
                        when (geofenceTransition) {
                            com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER,
                            com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT,
                            com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL -> geofenceTransition
                            else -> -1
                        }
                // The list arrives as marshalled Parcel byte arrays. The unchecked cast is why the
                // suppression above is needed. A missing extra gives a null list.
                val byteArrList: ArrayList<ByteArray>? = intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list") as ArrayList<ByteArray>?
                val triggeringGeofenceList: ArrayList<m_2>? = byteArrList?.let{
                    val geofences = ArrayList<m_2>(byteArrList.size)
                    for (byteArr in byteArrList) {
                        // Each entry gets its own Parcel. unmarshall leaves the read position at
                        // the end, so it must be reset to 0 before createFromParcel.
                        val parcel = Parcel.obtain()
                        parcel.unmarshall(byteArr, 0, byteArr.size)
                        parcel.setDataPosition(0)
                        val geofence = m_2.CREATOR.createFromParcel(parcel)
                        parcel.recycle()
                        geofences.add(geofence)
                    }
                    return@let geofences
                }
                val triggeringLocation: Location? = intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location")
                // List present gives an event with the list. No list and no gms error code gives
                // null. No list but an error code gives an event with a null list. Both list-less
                // cases return early below, so the error code is not otherwise reported.
                val geofencingEvent: GeofenceTransitionEvent? =
                        when {
                            triggeringGeofenceList != null -> {
                                GeofenceTransitionEvent(triggeringGeofenceList, geofenceTransition)
                            }
                            else -> {
                                when (gmsErrorCode) {
                                    -1 -> {
                                        null
                                    }
                                    else -> {
                                        GeofenceTransitionEvent(null, geofenceTransition)
                                    }
                                }
                            }
                        }
                val geofenceManager = GeofenceManager.getInstance(context)
                when {
                    // Checked first, so a delivery received while not scanning stops the scan even
                    // if it carries geofences.
                    !geofenceManager.isScanning -> {
                        geofenceManager.stopScan()
                    }
                    geofencingEvent?.geofences == null -> {
                        // 検出ジオフェンスなし
                        return
                    }
                    else -> {
                        val geos = geofencingEvent.geofences
                        geos?.let {
                            for (geo in it) {
                                val requestId = geo.requestId
                                // DWELL and -1 are skipped for each entry. Only ENTER and EXIT
                                // reach the manager, keyed by requestId.
                                when (geofencingEvent.transition) {
                                    com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER -> {
                                        geofenceManager.onEnter(geofenceId = requestId)
                                    }
                                    com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT -> {
                                        geofenceManager.onExit(geofenceId = requestId)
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
