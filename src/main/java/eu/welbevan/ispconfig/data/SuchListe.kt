package eu.welbevan.ispconfig.data

import java.math.BigDecimal

/**
 * "endung" treats every pair as equal, so a stable sort keeps the search order unchanged. With
 * "preis", results without a netto price sort after all priced ones.
 */
object SuchListe {
    /** Filter für die Domain-Suche. Der erste zeigt alles. */
    val filter: List<Filterart<SuchErgebnis>> = listOf(
        Filterart("alle", "Alle") { true },
        Filterart("frei", "Nur freie") { it.verfuegbarkeit == Verfuegbarkeit.FREI },
        Filterart("bestellbar", "Nur bestellbar") { it.bestellbar },
    )

    /** Sortierungen für die Domain-Suche. Die erste lässt die Ergebnisse in der gesuchten Reihenfolge stehen. */
    val sortierungen: List<Sortierart<SuchErgebnis>> = listOf(
        Sortierart(
            id = "endung",
            label = "Wie gesucht",
            vergleich = Comparator { _, _ -> 0 },
        ),
        Sortierart(
            id = "preis",
            label = "Preis (günstigste zuerst)",
            vergleich = compareBy(nullsLast<BigDecimal>()) { it.netto },
        ),
        Sortierart(
            id = "name",
            label = "Domain (A bis Z)",
            vergleich = Listen.nachText { it.anzeige },
        ),
    )
}
