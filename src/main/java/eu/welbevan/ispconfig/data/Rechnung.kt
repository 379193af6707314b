/*
 * Holds one full invoice with its line items; draft status is derived from the printed flag, and
 * totals come from Geld.summen over the items on every read, not from betrag.
 */
package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/**
 * Vollständige Rechnungsansicht inkl. der Positionen.
 */
data class Rechnung(
    val id: String,
    val typ: String,
    val nummer: String,
    val datum: String,
    val clientId: String,
    val kunde: String,
    val anschrift: String,
    val email: String,
    val betrag: BigDecimal,
    val gedruckt: Boolean,
    val versandt: Boolean,
    val bezahlt: Boolean,
    val zahlungsdatum: String,
    val notizen: String,
    val positionen: List<Position>,
) {
    /**
     * An invoice counts as a draft exactly while gedruckt is false, whatever versandt or bezahlt
     * say.
     */
    val entwurf: Boolean get() = !gedruckt

    /** Berechnet die Summen direkt aus [positionen]. */
    val summen: Summen get() = Geld.summen(positionen)
}
