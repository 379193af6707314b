/*
 * Turns one entered invoice position into the JSON parameter object for a request, with amounts as
 * plain decimal strings.
 */
package eu.welbevan.ispconfig.data

import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Eine eingegebene Position. */
data class PositionsEingabe(
    val menge: BigDecimal,
    val preis: BigDecimal,
    val inklMwst: Boolean,
    val steuer: SteuerWahl,
    val beschreibung: String,
) {
    /** Baut die JSON-Parameter der Position. */
    fun params(): JsonObject = buildJsonObject {
        // toPlainString keeps exponent notation out of the parameters, e.g. 1E+2 is sent as 100.
        put("quantity", menge.toPlainString())
        put("price", preis.toPlainString())
        put("description", beschreibung)
        put("_price_includes_vat", if (inklMwst) "y" else "n")
        // Auto sends vat as auto, while Fest sends its rate id under invoice_vat_rate_id, so each
        // position gets one of the two keys.
        when (val s = steuer) {
            SteuerWahl.Auto -> put("vat", "auto")
            is SteuerWahl.Fest -> put("invoice_vat_rate_id", s.steuersatzId)
        }
    }
}
