/*
 * Derives an invoice position's net, tax and gross amounts from quantity, price and percent rate
 * on each access.
 */
package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/** Eine Rechnungsposition. mwst in Prozent. */
data class Position(
    val id: String,
    val menge: BigDecimal,
    val preis: BigDecimal,
    val mwst: BigDecimal,
    val beschreibung: String,
    val steuersatzId: String,
) {
    /**
     * The product's scale is the sum of both scales, e.g. 2.0 × 9.99 = 19.980.
     */
    val netto: BigDecimal get() = menge * preis
    val steuer: BigDecimal get() = netto.multiply(mwst).divide(HUNDERT)
    val brutto: BigDecimal get() = netto + steuer
}
