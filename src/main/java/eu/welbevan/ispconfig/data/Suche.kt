package eu.welbevan.ispconfig.data

/** Ergebnis einer Suchanfrage samt Wartezeit bis zum nächsten Versuch. */
data class Suche(val ergebnisse: List<SuchErgebnis>, val retryAfter: Int)
