/*
 * Receives the success and failure results of the geofence add task started by GeofenceManager;
 * both handlers have empty bodies, so neither outcome changes any state.
 */
package geofence

import tasks.FailureListener
import tasks.SuccessListener

internal class GeofenceAddListener(
    private val manager: GeofenceManager
) : FailureListener, SuccessListener<Void?> {

    override fun onFailure(exception: Exception) {
    }

    override fun onSuccess(result: Void?) {
    }
}
