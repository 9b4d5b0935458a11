/*
 * Holds one settings record with an API key, user id and migration flag.
 */
package app.geo.model

data class LocalBbSettings(
    val id: Int,
    var apiKey: String,
    var agreementTimeStamp: Long,
    var userId: Long,
    var extra1: String,
    var extra2: String,
    var realmDataMigrated: Boolean
)
