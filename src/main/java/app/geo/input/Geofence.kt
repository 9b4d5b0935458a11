/*
 * Immutable record of one geofence's id, name, coordinates, radius and groups.
 */
package app.geo.input

data class Geofence(
    val geofenceId : Long,
    val name : String,
    val latitude  : Double,
    val longitude : Double,
    val altitude  : Double,
    val radius : Double,
    val groups: String
) {
}
