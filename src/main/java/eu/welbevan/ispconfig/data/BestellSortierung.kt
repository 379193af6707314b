package eu.welbevan.ispconfig.data

/** Sortierung der Bestellungsliste; api ist der Wert für die Abfrage. **/
enum class BestellSortierung(val api: String, val label: String) {
    /**
     * The api strings are sent as-is, so renaming one changes the query.
     */
    NEUESTE("neueste", "Neueste zuerst"),
    AELTESTE("aelteste", "Älteste zuerst"),
    DOMAIN("domain", "Domain (A bis Z)"),
    ABLAUF("ablauf", "Ablauf (nächster zuerst)"),
    KUNDE("kunde", "Kunde (A bis Z)"),
}
