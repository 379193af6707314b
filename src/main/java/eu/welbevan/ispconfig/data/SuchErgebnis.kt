package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/** Ergebnis der Suche nach einer Domain. */
data class SuchErgebnis(
    val domain: String,
    /** Anzeigeform der Domain. */
    val anzeige: String,
    val tld: String,
    val verfuegbarkeit: Verfuegbarkeit,
    /** Wird angeboten. */
    val angeboten: Boolean,
    val netto: BigDecimal?,
    val laufzeitMonate: Int?,
    /** Zugewiesener Registrar. */
    val registrar: String,
    /** Einkaufspreis. */
    val einkauf: BigDecimal?,
    /** Fehlermeldung der Prüfung. */
    val fehler: String,
) {
    /** Domain darf bestellt werden. */
    val bestellbar: Boolean get() = verfuegbarkeit == Verfuegbarkeit.FREI && angeboten && netto != null
}
