package eu.welbevan.ispconfig.data

/** Statusfilter; status ist die kommagetrennte Statusliste für die Abfrage, null bei ALLE. **/
enum class BestellFilter(val id: String, val label: String, val status: String?) {
    /**
     * null sends no status restriction, so orders of every status are listed.
     */
    ALLE("alle", "Alle", null),
    IN_ARBEIT("in_arbeit", "In Arbeit", "pending,registrar_pending,transfer_pending,approval_pending"),
    AKTIV("aktiv", "Aktiv", "active"),
    PROBLEME("probleme", "Fehlgeschlagen", "failed,rejected"),
    BEENDET("beendet", "Beendet", "expired,cancelled"),
}
