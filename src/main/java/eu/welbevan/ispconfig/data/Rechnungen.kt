package eu.welbevan.ispconfig.data

import java.math.BigDecimal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal val HUNDERT = BigDecimal(100)

/**
 * A null array yields an empty list, so callers iterate without null checks.
 */
internal fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

/** Eine Seite der Rechnungsliste; [anzahl] zählt alle Treffer, nicht nur diese Seite. */
data class RechnungsListe(
    val rechnungen: List<RechnungKurz>,
    val anzahl: Int,
    val anzahlOffen: Int,
    val summeOffen: BigDecimal,
)

/** Welche Rechnungen die Liste zeigt; [api] ist der gesendete Status. */
enum class RechnungsFilter(val api: String, val label: String) {
    OFFEN("offen", "Offen"),
    ALLE("alle", "Alle"),
}

/** Reihenfolge der Rechnungsliste; [api] geht an `billing_invoice_list`. */
enum class RechnungsSortierung(val api: String, val label: String) {
    DATUM_AB("datum_ab", "Neueste zuerst"),
}

/** Vorlage für die Versand-Mail einer Rechnung. */
data class Nachrichtenvorlage(val id: String, val name: String)
