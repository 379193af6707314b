package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/**
 * Eine Zeile der Rechnungsliste. [clientId] verbindet Rechnung und Kunde.
 */
data class RechnungKurz(
    val id: String,
    val typ: String,
    val nummer: String,
    val datum: String,
    val clientId: String,
    val kunde: String,
    val betrag: BigDecimal,
    val gedruckt: Boolean,
    val versandt: Boolean,
    val bezahlt: Boolean,
    val uneinbringlich: Boolean,
) {
    /** Solange nicht gedruckt. */
    val entwurf: Boolean get() = !gedruckt
}
