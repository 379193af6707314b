package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/** Netto, Steuerbetrag und Brutto. */
data class Summen(
    val netto: BigDecimal,
    val steuer: BigDecimal,
    val brutto: BigDecimal,
)
