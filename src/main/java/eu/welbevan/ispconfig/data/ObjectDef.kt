package eu.welbevan.ispconfig.data

/**
 * Metadatenmodell einer ISPConfig-Remote-API-Objektklasse. Jede Klasse wird als Daten allein
 * beschrieben.
 */
data class ObjectDef(
    val id: String,
    val title: String,
    val plural: String,
    val getMethod: String,
    val addMethod: String,
    val updateMethod: String,
    val primaryKey: String,
    val displayField: String,
    val subtitleField: String? = null,
    val fields: List<FieldDef>,
    val updateSerial: Boolean = false,
    val fixedParams: Map<String, String> = emptyMap(),
    val aufruf: Aufruf = Aufruf.STANDARD,
    val besitzer: Besitzer = Besitzer.Admin,
    val aktionen: List<Aktion> = emptyList(),
    // Woraus die Kopfzeile, die Nebenzeile und der Zustand einer Zeile bestehen.
    // `zustand` ist null, wo der Eintrag keinen Zustand hat.
    val titel: (Map<String, String>) -> String = { r -> r[displayField] ?: "" },
    val untertitel: (Map<String, String>) -> String? = { r ->
        subtitleField?.let { r[it] }?.takeIf { it.isNotBlank() }
    },
    val zustand: (Map<String, String>) -> String? = { r -> if (r["active"] == "n") "inaktiv" else null },
    // Wonach die Liste sortierbar ist; vorgegeben ist die Sortierung nach der Kopfzeile.
    val sortierungen: List<Sortierart<Map<String, String>>> = nachTitel("Name", titel, primaryKey),
    // Wonach die Liste eingegrenzt werden kann; vorgegeben ist der Aktiv-Filter, sofern die Klasse
    // ein Feld `active` hat.
    val filter: List<Filterart<Map<String, String>>> =
        if (fields.any { it.key == "active" }) AKTIV_FILTER else emptyList(),
    // Wie die Liste gruppiert wird; null meint ungruppiert.
    val gruppierung: Gruppierung<Map<String, String>>? = null,
    // Weitere Spalten, in denen der Suchbegriff mitliest.
    val suchfelder: List<String> = emptyList(),
) {
    /**
     * Alles, woran die Suche den Satz erkennt: Kopfzeile, Nebenzeile, Zustand und die Werte der
     * Suchfelder.
     */
    fun suchtexte(r: Map<String, String>): List<String?> =
        listOf(titel(r), untertitel(r), zustand(r)) + suchfelder.map { r[it] }
}
