package eu.welbevan.ispconfig.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.ServerState
import eu.welbevan.ispconfig.data.Severity

// PLACEHOLDER
@Composable
fun ServerListScreen(fleet: FleetUiState, onOpen: (ServerState) -> Unit, choice: ListenWahl, onChange: (ListenWahl) -> Unit) {}
fun label(s: Severity): String = s.name
@Composable
fun SeverityDot(state: String, size: Int) { TODO() }
fun Severity.color(): Color = TODO()
