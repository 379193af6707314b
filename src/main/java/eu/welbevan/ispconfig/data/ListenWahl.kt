package eu.welbevan.ispconfig.data

/**
 * Reine Darstellungswahl (Suche + Sortierung + Filter + Gruppe) einer Listenansicht.
 */
data class ListenWahl(
    val suche: String = "",
    /** Aktive Sortierung (Schlüssel aus [Sortierart.id]); `null` = Standard. */
    val sortierung: String? = null,
    /** Aktiver Filter (Schlüssel aus [Filterart.id]); `null` = alle. */
    val filter: String? = null,
    /** Aktive Gruppe (Gruppenwert); `null` = alle Gruppen. */
    val gruppe: String? = null,
) {
    /** Schränken Suche, Filter oder Gruppe die Liste ein? */
    val eingeschraenkt: Boolean
        get() = suche.isNotBlank() || filter != null || gruppe != null
}
