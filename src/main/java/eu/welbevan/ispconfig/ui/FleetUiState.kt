package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.FleetState

/** UI-Zustand der Flotten-Ansicht: Snapshot, Ladezustand, letzter Fehler. */
data class FleetUiState(
    val loading: Boolean = false,
    val fleet: FleetState? = null,
    val error: String? = null,
)
