package eu.welbevan.ispconfig.data

/** Eine Aktion auf einer Detailseite. */
data class Aktion(
    val label: String,               // Anzeigetext der Schaltfläche
    val method: String,              // API-Methode z.B. "mail_domain_update"
    val bestaetigung: String,        // Text der Rückfrage vor dem Ausführen
    val idParam: String = "primary_id",
    val moeglich: (Map<String, String>) -> Boolean = { true },
)
