package eu.welbevan.ispconfig.data

import java.util.Comparator

/** Eine wählbare Sortierung: liefert die Liste in einer bestimmten Reihenfolge. */
class Sortierart<T>(
    /** Kennung der Sortierung. */
    val id: String,
    /** Anzeige-Bezeichnung. */
    val label: String,
    val vergleich: Comparator<T>,
)
