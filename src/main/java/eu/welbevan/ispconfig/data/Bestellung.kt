package eu.welbevan.ispconfig.data

/** Zeile der Bestellungsliste. **/
data class Bestellung(
    val id: String,
    val domain: String,
    val anzeige: String,
    val kunde: String,
    val registrar: String,
    val status: String,
    val erstellt: String,
    val ablauf: String,
    val letzteMeldung: String,
)
