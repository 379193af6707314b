package eu.welbevan.ispconfig.data

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Reine Helfer für Listenansichten: Filtern, Gruppieren, Suchen und Sortieren.
 * Ohne Android-Abhängigkeiten.
 */
object Listen {

    /**
     * PRIMARY strength ignores case and accents when ordering, so "Ärzte" sorts among the A's.
     */
    private val collator = Collator.getInstance(Locale.GERMAN).apply { strength = Collator.PRIMARY }

    /** Umlaut-fester (kollatierender) Textvergleich. */
    fun <T> nachText(schluessel: (T) -> String): Comparator<T> {
        return Comparator { a, b -> collator.compare(schluessel(a), schluessel(b)) }
    }

    /**
     * NFD splits "ü" into "u" plus a combining mark; removing the marks turns "Müller" into
     * "muller".
     */
    private val DIAKRITIKA = Regex("\\p{M}+")
    private val LEER = Regex("\\s+")

    /** Normalisiert Suchtext (klein, ohne Akzente, ß→ss). */
    fun normalisiere(text: String): String =
        Normalizer.normalize(text.lowercase(Locale.GERMAN), Normalizer.Form.NFD)
            .replace(DIAKRITIKA, "")
            .replace("ß", "ss")

    /**
     * Tolerante Suche: Treffer, wenn die Felder (Name, Domain, Nummer …) zusammen
     * alle Suchbegriffe (durch Leerzeichen getrennt) normalisiert enthalten.
     * Leere Suche trifft alles.
     */
    fun passt(suche: String, texte: List<String?>): Boolean {
        val begriffe = normalisiere(suche).split(LEER).filter { it.isNotEmpty() }
        if (begriffe.isEmpty()) return true
        // Joining with a newline lets terms match in different fields but never across a field
        // boundary, since terms hold no whitespace.
        val heuhaufen = texte.filterNotNull().joinToString("\n") { normalisiere(it) }
        return begriffe.all { heuhaufen.contains(it) }
    }

    /** Unterschiedliche, nicht leere Gruppenwerte einer Liste, sortiert; leer bei weniger als zwei. */
    fun <T> gruppen(liste: List<T>, gruppierung: Gruppierung<T>?): List<String> {
        if (gruppierung == null) return emptyList()
        return liste.mapNotNull { gruppierung.wert(it)?.takeIf { w -> w.isNotBlank() } }
            .distinct()
            .let { if (it.size > 1) it.sortedWith(nachText { s -> s }) else emptyList() }
    }

    /** Aktive Sortierung nach Auswahl, sonst die Default-Sortierung (Index 0), sonst keine. */
    fun <T> sortierung(sortierungen: List<Sortierart<T>>, wahl: ListenWahl): Sortierart<T>? =
        sortierungen.firstOrNull { it.id == wahl.sortierung } ?: sortierungen.firstOrNull()

    /**
     * Wendet Filter → Gruppe → Suche → Sortierung auf die Basisliste an und liefert
     * die angezeigte Liste. [suchtexte] liefert je Eintrag die durchsuchten Felder.
     * Ohne Filter/Sortierung/Gruppierung/Suche kommt die Basisliste 1:1 zurück.
     */
    fun <T> anwenden(
        liste: List<T>,
        wahl: ListenWahl,
        suchtexte: (T) -> List<String?>,
        sortierungen: List<Sortierart<T>> = emptyList(),
        filter: List<Filterart<T>> = emptyList(),
        gruppierung: Gruppierung<T>? = null,
    ): List<T> {
        // An unknown filter id applies no filter.
        val aktiverFilter = filter.firstOrNull { it.id == wahl.filter }
        // The group check compares raw values exactly, without normalising.
        val gefiltert = liste.filter { eintrag ->
            (aktiverFilter == null || aktiverFilter.passt(eintrag)) &&
                (wahl.gruppe == null || gruppierung?.wert(eintrag) == wahl.gruppe) &&
                passt(wahl.suche, suchtexte(eintrag))
        }
        // An unknown sort id falls back to the first sort; sortedWith keeps equal entries in
        // filtered order.
        val aktiv = sortierung(sortierungen, wahl)
        return if (aktiv == null) gefiltert else gefiltert.sortedWith(aktiv.vergleich)
    }

    /** Anzeige für Suchtreffer: „x von n", `null`, wenn alle gezeigt werden. */
    fun treffer(gezeigt: Int, gesamt: Int): String? =
        if (gezeigt < gesamt) "$gezeigt von $gesamt" else null
}
