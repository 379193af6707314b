package eu.welbevan.ispconfig.data

import java.math.BigDecimal
import java.util.Locale

/** Eine Vorlage fuer eine Position. */
data class Positionsvorlage(
    val id: String,
    val name: String,
    val beschreibung: String,
    val preis: BigDecimal,
    val steuersatzId: String,
) {
    /** Leere Suche passt immer, sonst Teiltreffer in Name oder Beschreibung. */
    fun passt(suche: String): Boolean {
        // Locale.ROOT keeps case folding independent of the device locale, for example the Turkish
        // dotless i.
        val s = suche.trim().lowercase(Locale.ROOT)
        // A search of only whitespace matches every template.
        if (s.isEmpty()) return true
        return name.lowercase(Locale.ROOT).contains(s) || beschreibung.lowercase(Locale.ROOT).contains(s)
    }
}
