package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.KundeInfo
import eu.welbevan.ispconfig.data.Nachrichtenvorlage
import eu.welbevan.ispconfig.data.Positionsvorlage
import eu.welbevan.ispconfig.data.Rechnung
import eu.welbevan.ispconfig.data.RechnungKurz
import eu.welbevan.ispconfig.data.RechnungsFilter
import eu.welbevan.ispconfig.data.RechnungsSortierung
import eu.welbevan.ispconfig.data.Steuersatz
import java.math.BigDecimal

/** Zustand des Rechnungen-Bereichs. */
data class RechnungenUi(
    /** Ist der Bereich aktiv? */
    val aktiv: Boolean = false,
    val ansicht: RechnungsAnsicht = RechnungsAnsicht.Liste,

    // Filter der Liste
    val filter: RechnungsFilter = RechnungsFilter.OFFEN,
    val kunde: KundeInfo? = null,
    val suche: String = "",
    val sortierung: RechnungsSortierung = RechnungsSortierung.DATUM_AB,
    val liste: List<RechnungKurz> = emptyList(),
    val anzahl: Int = 0,
    val anzahlOffen: Int = 0,
    val summeOffen: BigDecimal = BigDecimal.ZERO,
    val laden: Boolean = false,

    // Belegzustand
    val rechnung: Rechnung? = null,
    val beschaeftigt: Boolean = false,

    val fehler: String? = null,
    /** Rückmeldung an den Benutzer. */
    val hinweis: String? = null,

    // Stammdaten / Vorlagen
    val steuersaetze: List<Steuersatz> = emptyList(),
    val vorlagen: List<Positionsvorlage> = emptyList(),
    val nachrichtenvorlagen: List<Nachrichtenvorlage> = emptyList(),
    /** Kunden zur Auswahl. */
    val kunden: List<KundeInfo> = emptyList(),
)
