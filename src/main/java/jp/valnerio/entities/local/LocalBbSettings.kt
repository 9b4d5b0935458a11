package jp.valnerio.entities.local

/**
 * DB settings entity
 */
data class LocalBbSettings (
    var id: Int = 1,
    var apiKey: String = "",
    var agreementTimeStamp: Long = 0,
    var userId: Long = 0,
    var extra1: String = "",
    var extra2: String = "",
    var realmDataMigrated: Boolean = false,
)
