package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/** Ein Steuersatz. */
data class Steuersatz(
    val id: String,
    val name: String,
    val satz: BigDecimal,
)
