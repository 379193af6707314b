package eu.welbevan.ispconfig.data

/** Optionale Gruppierung: Beschriftung und Funktion, die den Gruppenwert eines Eintrags liefert. */
class Gruppierung<T>(
    val label: String,
    val wert: (T) -> String?,
)
