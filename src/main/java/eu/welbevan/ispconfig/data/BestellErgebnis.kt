package eu.welbevan.ispconfig.data

/** Ergebnis einer Bestellungs-Aktion. **/
data class BestellErgebnis(
    val registrationId: String,
    val status: String,
    /** Kurzcode des Ergebnisses. */
    val ergebnis: String,
    val meldung: String,
    val wiederholt: Boolean,
)
