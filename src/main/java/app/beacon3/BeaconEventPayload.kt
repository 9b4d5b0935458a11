/*
 * Bundles one beacon event with its time stamps, its content and user-group content lists, its
 * beacon groups and a mutable attribute map.
 */
package app.beacon3

import app.geo.model.BeaconContent
import app.geo.model.LocalBeaconGroup
import app.geo.type.BeaconEvent

class BeaconEventPayload (
    timestamp: Int,
    val timeStamp: Long,
    val contents: ArrayList<BeaconContent>,
    val usergroups: ArrayList<BeaconContent>,
    val groups: List<LocalBeaconGroup>,
    val attributes: MutableMap<String, Any?>,
    val event: BeaconEvent,
)
