package eu.welbevan.ispconfig.data

/** Wert für Auswahlfelder: gespeicherter Wert + Anzeigename. */
data class Auswahlwert(val wert: String, val label: String, val gruppe: String? = null)
