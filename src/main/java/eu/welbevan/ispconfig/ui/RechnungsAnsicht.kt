package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.Position
import java.io.File

/** Ansichten des Rechnungen-Bereichs. */
sealed interface RechnungsAnsicht {
    /** Rechnungsliste, filterbar. */
    data object Liste : RechnungsAnsicht
    /** Kunden wählen. */
    data object KundeWaehlen : RechnungsAnsicht
    /** Detailansicht einer Rechnung. */
    data class Detail(val id: String) : RechnungsAnsicht
    /** Position einer Rechnung bearbeiten (position darf null sein). */
    data class PositionBearbeiten(val rechnungId: String, val position: Position?) : RechnungsAnsicht
    /** PDF-Datei einer Rechnung mit Titel. */
    data class Pdf(val datei: File, val titel: String) : RechnungsAnsicht
}
