package eu.welbevan.ispconfig.data

/** Eine wählbare Sortierung: liefert die Liste in einer bestimmten Reihenfolge. */
class Sortierart<T>(
    /** Kennung der Sortierung. */
    val id: String,
    /** Anzeige-Bezeichnung. */
    val label: String,
    val vergleich: Comparator<T>,
)
