package eu.welbevan.ispconfig.data

/** Wem ein Datensatz beim Anlegen gehören soll. */
sealed interface Besitzer {
    /** Hauptadministrator. */
    data object Admin : Besitzer

    /** Besitzer ergibt sich aus dem Wert eines Feldes. */
    data class AusFeld(val key: String) : Besitzer

    /** Besitzer ergibt sich aus der Mail-Domain im angegebenen Feld. */
    data class AusMailDomain(val feld: String) : Besitzer

    /** Besitzer ergibt sich aus der DNS-Zone. */
    data object AusZone : Besitzer
}
