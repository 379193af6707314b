package eu.welbevan.ispconfig.data

/**
 * Knappe Kundendaten für die Kundenauswahl.
 *
 * [kundennummer] stammt aus ISPConfigs `customer_no`; gesucht wird neben dem
 * Namen auch darüber und über die DB-`id`.
 */
data class KundeInfo(val id: String, val name: String, val kundennummer: String = "") {

    /** Trifft eine Suche auf Name, Kundennummer oder DB-id zu? (leere Suche alles) */
    fun passt(suche: String): Boolean {
        // The query is trimmed and lowercased; name and number match by substring, the id only
        // exactly.
        val q = suche.trim().lowercase()
        if (q.isEmpty()) return true
        return name.lowercase().contains(q) ||
            kundennummer.lowercase().contains(q) ||
            id == q
    }
}
