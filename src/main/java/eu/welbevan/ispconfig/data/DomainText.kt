/*
 * Maps order status codes from the API to German display text and month counts to a runtime label.
 * Unknown codes pass through unchanged.
 */
package eu.welbevan.ispconfig.data

/**
 * Anzeigetexte der Domain-Bestellungen.
 */
object DomainText {
    fun status(s: String): String = when (s) {
        "registrar_pending" -> "beim Registrar eingereicht"
        "active" -> "aktiv"
        "expired" -> "abgelaufen"
        "failed" -> "fehlgeschlagen"
        "pending" -> "wartet auf Einreichung"
        "rejected" -> "abgelehnt"
        "transfer_pending" -> "Transfer läuft"
        "cancelled" -> "storniert"
        "approval_pending" -> "wartet auf Freigabe im Panel"
        else -> s
    }

    /**
     * Whole years are shown in years: 24 gives "2 Jahre" and 12 gives "1 Jahr". 18 and 0 give "18
     * Monate" and "0 Monate", and null gives "".
     */
    fun laufzeit(monate: Int?): String {
        if (monate == null) return ""
        if (monate % 12 == 0 && monate > 0) {
            val j = monate / 12
            return if (j == 1) "1 Jahr" else "$j Jahre"
        }
        return "$monate Monate"
    }
}
