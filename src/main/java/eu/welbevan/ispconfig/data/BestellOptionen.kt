package eu.welbevan.ispconfig.data

/** Optionen einer Bestellung. **/
data class BestellOptionen(
    val clientId: String,
    val serverId: String,
    val mail: Boolean,
    val web: Boolean,
    val db: Boolean,
)
