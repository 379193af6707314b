package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/** Vorab gerechnetes Angebot für eine Domain-Bestellung. */
data class Angebot(
    val token: String,
    val gueltigSekunden: Int,
    val domain: String,
    val anzeige: String,
    val clientId: String,
    val serverId: String,
    val mail: Boolean,
    val web: Boolean,
    val db: Boolean,
    val registrar: String,
    val einkauf: BigDecimal?,
    val netto: BigDecimal,
    val mwstSatz: BigDecimal?,
    val brutto: BigDecimal,
    val laufzeitMonate: Int,
)
