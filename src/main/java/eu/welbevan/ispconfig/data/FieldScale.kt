package eu.welbevan.ispconfig.data

/** Skalierung für Zahlenfelder – intern in Bytes, in der Oberfläche in Megabytes. */
enum class FieldScale { NONE, MEGABYTES }
