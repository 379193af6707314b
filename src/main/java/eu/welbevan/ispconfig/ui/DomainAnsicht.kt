/*
 * Lists the screens of the domain area as a sealed set, each carrying only its own data: search,
 * the options for one search result, offer confirmation, an order result with its domain, and the
 * order list.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.Angebot
import eu.welbevan.ispconfig.data.BestellErgebnis
import eu.welbevan.ispconfig.data.SuchErgebnis

/** Welche Sicht der Domains-Ansicht wird gerade angezeigt. */
sealed interface DomainAnsicht {
    data object Suche : DomainAnsicht
    data class Optionen(val ergebnis: SuchErgebnis) : DomainAnsicht
    data class Bestaetigung(val angebot: Angebot) : DomainAnsicht
    data class Ergebnis(val ergebnis: BestellErgebnis, val domain: String) : DomainAnsicht
    data object Bestellungen : DomainAnsicht
}
