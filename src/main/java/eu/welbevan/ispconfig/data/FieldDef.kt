package eu.welbevan.ispconfig.data

import java.time.LocalDate

/**
 * Ein einzelnes Feld eines bearbeitbaren Datensatzes.
 *
 * [createOnly] markiert Felder, die es ausschließlich beim Anlegen gibt.
 *
 * [nurLesen] markiert Felder, die zwar gezeigt, nicht aber bearbeitet
 * werden.
 *
 * [vorgabe] eine bei Neuanlage mitgesendete Vorgabe, wenn der Maskenzuschnitt
 * dafür keinen eigenen Wert liefert.
 */
data class FieldDef(
    val key: String,
    val label: String,
    val type: FieldType,
    val required: Boolean = false,
    val hint: String? = null,
    /** Nur für SELECT: Liste von (Wert, Bezeichnung). */
    val options: List<Pair<String, String>> = emptyList(),
    /** Anzeige-Skalierung zwischen API-Wert und Anzeigewert. */
    val scale: FieldScale = FieldScale.NONE,
    /** Feld existiert nur beim Anlegen. */
    val createOnly: Boolean = false,
    /** Rolle des Feldes, leer wenn keine. */
    val role: String = "",
    /** Für LOOKUP: bei welcher Ressource sich die Optionen holen. */
    val lookup: Lookup? = null,
    /**
     * Bei Neuanlage mitzusendende Vorgabe, sobald der Maskenzuschnitt keinen
     * eigenen Wert liefert.
     */
    val vorgabe: String = "",
    /** Feld wird angezeigt, aber nicht bearbeitet. */
    val nurLesen: Boolean = false,
    /** Optionales Eingabeformat; bei Abweichung meldet [pruefe] den [formatHinweis]. */
    val format: Regex? = null,
    val formatHinweis: String = "",
) {
    /** Prüft eine Eingabe, eine Meldung zurück oder null bei Erfolg. */
    fun pruefe(eingabe: String): String? {
        val wert = eingabe.trim()
        // Blank input is never an error here; format and type checks apply only to non-blank,
        // trimmed text.
        if (wert.isEmpty()) return null
        // The format rule runs first, so on a mismatch only formatHinweis is reported and the type
        // checks are skipped.
        format?.let { if (!it.matches(wert)) return "$label: $formatHinweis" }
        when (type) {
            FieldType.DATE -> {
                val iso = DATUM.matches(wert)
                // LocalDate.parse also rejects impossible calendar dates; runCatching turns its
                // exception into a plain failure.
                val ok = iso && runCatching { LocalDate.parse(wert) }.isSuccess
                if (!ok) return "$label: Datum als JJJJ-MM-TT angeben."
            }
            FieldType.DECIMAL -> if (!DEZIMAL.matches(wert)) {
                return "$label: Zahl wie 12,50 angeben."
            }
            FieldType.NUMBER -> if (!GANZZAHL.matches(wert)) {
                return "$label: ganze Zahl angeben."
            }
            else -> Unit
        }
        return null
    }

    /** Rohwert der API → Anzeigewert in der Maskeneinheit. */
    fun toDisplay(raw: String): String = when (scale) {
        FieldScale.NONE -> raw
        FieldScale.MEGABYTES -> {
            val b = raw.toLongOrNull()
            // Non-numeric raw values are shown unchanged and values at or below zero as "0".
            // Division truncates, so 1572864 bytes shows as "1".
            if (b == null) raw else if (b <= 0) "0" else (b / 1024 / 1024).toString()
        }
    }

    /** Anzeigewert (in Maskeneinheit) → API-Wert (Bytes und Dezimalpunkt). */
    fun toApi(display: String): String = when (type) {
        // A decimal comma becomes a point, so "12,50" is sent as "12.50". DECIMAL and DATE never
        // pass through scaling.
        FieldType.DECIMAL -> display.trim().replace(',', '.')
        FieldType.DATE -> display.trim()
        else -> skaliereZurApi(display)
    }

    private fun skaliereZurApi(display: String): String = when (scale) {
        FieldScale.NONE -> display
        FieldScale.MEGABYTES -> {
            val mb = display.trim().toLongOrNull()
            // Invalid or non-positive input is sent as "0". For example, 5 MB becomes 5242880.
            if (mb == null || mb <= 0) "0" else (mb * 1024 * 1024).toString()
        }
    }
}
