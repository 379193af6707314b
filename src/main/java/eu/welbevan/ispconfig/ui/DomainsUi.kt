package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.Angebot
import eu.welbevan.ispconfig.data.BestellFilter
import eu.welbevan.ispconfig.data.BestellSortierung
import eu.welbevan.ispconfig.data.Bestellung
import eu.welbevan.ispconfig.data.DOMAIN_ENDUNGEN_VORWAHL
import eu.welbevan.ispconfig.data.KundeInfo
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.ServerInfo
import eu.welbevan.ispconfig.data.SuchErgebnis

/** UI-Zustand des Domain-Bereichs. */
data class DomainsUi(
    val aktiv: Boolean = false,
    val ansicht: DomainAnsicht = DomainAnsicht.Suche,

    // Suche
    val name: String = "",
    val endungen: Set<String> = DOMAIN_ENDUNGEN_VORWAHL,
    val ergebnisse: List<SuchErgebnis> = emptyList(),
    val countdown: Int = 0,
    val laden: Boolean = false,

    // Bestellformular
    val kunden: List<KundeInfo> = emptyList(),
    val server: List<ServerInfo> = emptyList(),
    val angebotRest: Int = 0,

    // Bestellung anlegen
    val beschaeftigt: Boolean = false,
    /** Eine Bestellung ist übermittelt, aber ohne Antwort ausgegangen. */
    val ohneAntwort: Angebot? = null,

    // Bestellungen & Ergebnis-Merkliste
    val bestellungen: List<Bestellung> = emptyList(),
    val ergebnisWahl: ListenWahl = ListenWahl(),
    val bestellSuche: String = "",
    val bestellSortierung: BestellSortierung = BestellSortierung.NEUESTE,
    val bestellFilter: BestellFilter = BestellFilter.ALLE,

    val fehler: String? = null,
)
