package eu.welbevan.ispconfig.data

// ---------------------------------------------------------------------------
// Auswahllisten in Maskenfeldern: die Optionen werden ueber eine
// Lesemethode geholt. "params" sind starre Suchparameter,
// "filter" wird mit den Werten anderer Maskenfelder befuellt ({feld}).
// ---------------------------------------------------------------------------

data class Lookup(
    val method: String,
    val keyField: String,
    val labelField: String,
    val params: Map<String, String> = mapOf("primary_id" to "-1"),
    // Nachgelagerte Auswahl: {maskenfeld} wird durch den gewaehlten Wert ersetzt
    val filter: Map<String, String> = emptyMap(),
    // Weitere Ergebnis-Felder, die beim Uebernehmen ins Maskenfeld gefuellt
    // werden sollen
    val zusaetzlich: List<Pair<String, String>> = emptyList(),
    // Optionsgruppe: die Antwort wird nach diesem Feld (dot.path)
    // gruppiert, gruppeAus = {maskenfeld} wird angehaengt
    val gruppeFeld: String? = null,
    val gruppeAus: String? = null
)
