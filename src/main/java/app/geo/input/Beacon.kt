/*
 * Immutable record of one beacon: uuid, major and minor identifiers, coordinates and accuracy,
 * groups, Int flag fields, and an optional Attribute beside a JSON string.
 */
package app.geo.input

import app.content.model.Attribute

data class Beacon(
    val beaconId   : Long,
    val name       : String,
    val uuid       : String,
    val major      : Int,
    val minor      : Int,
    val address    : String,
    val wildcardId : Long,
    val priority   : Int,
    val isTargetbeacon : Int,
    val longitude  : Double,
    val latitude   : Double,
    val altitude   : Double,
    val proximity: Int,
    val horizontalAccuracy: Double,
    val isPopupNg: Int,
    val groups: String,
    val isVariable : Int,
    val attributes: Attribute?,
    val attributesJson: String
) {
}
