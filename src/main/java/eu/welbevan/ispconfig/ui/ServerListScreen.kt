/*
 * Renders the server overview as one lazy list: a header for search, sorting and filters, then
 * optional error, loading and no-hits items, then one clickable card per visible server. The
 * visible servers come from Listen.anwenden, which applies the caller's ListenWahl to the fleet.
 * Every change to the choice goes back out through onChange, so the choice itself is held by the
 * caller. label, SeverityDot and Severity.color turn a Severity into words and a colour, and
 * MonitorWorker also uses label for its notification titles.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import eu.welbevan.ispconfig.data.Listen
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.ServerListe
import eu.welbevan.ispconfig.data.ServerState
import eu.welbevan.ispconfig.data.Severity
import eu.welbevan.ispconfig.data.formatMinutesAgo
import eu.welbevan.ispconfig.data.monitorTypeLabel

/** Server-Übersicht: Listen-Kopf, dann je Server eine Zeile, die ins Detail führt. */
@Composable
fun ServerListScreen(
    fleet: FleetUiState,
    onOpen: (ServerState) -> Unit,
    choice: ListenWahl,
    onChange: (ListenWahl) -> Unit,
) {
    // A missing fleet counts as zero servers, so the no-hits item below stays hidden and only the
    // header, an error or the spinner can appear.
    val servers = fleet.fleet?.servers.orEmpty()
    // Filtering and sorting run again only when servers or choice differ from the last
    // composition. A change that leaves both equal, such as the loading flag switching, reuses the
    // cached list.
    val sichtbar = remember(servers, choice) {
        Listen.anwenden(
            liste = servers,
            wahl = choice,
            suchtexte = ServerListe::suchtexte,
            sortierungen = ServerListe.sortierungen,
            filter = ServerListe.filter,
        )
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // The header's hit count is built by Listen.treffer from the number of shown servers
            // and the number of all servers, for example 3 and 10 after a filter has hidden seven.
            ListenKopf(
                wahl = choice,
                onWahl = onChange,
                suchHinweis = "Server oder Meldung",
                sortierungen = ServerListe.sortierungen.map { Wahlpunkt(it.id, it.label) },
                filter = ServerListe.filter.map { Wahlpunkt(it.id, it.label) },
                treffer = Listen.treffer(sichtbar.size, servers.size),
            )
        }
        // The error is listed above the servers, not in place of them, so whatever servers fleet
        // still holds stay visible under it.
        fleet.error?.let { fehler ->
            item { Fehler(fehler) }
        }
        // The spinner is likewise an extra item, so it can show together with an error and an
        // existing list.
        if (fleet.loading) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        // Servers exist, but the choice hides all of them.
        if (servers.isNotEmpty() && sichtbar.isEmpty()) {
            // Leaving the no-hits state builds a new ListenWahl that keeps only the current
            // sortierung. Every other part of the choice goes back to ListenWahl's defaults.
            item { KeineTreffer { onChange(ListenWahl(sortierung = choice.sortierung)) } }
        }
        // LazyColumn keys must be unique, so every serverId in the visible list has to be
        // distinct.
        items(sichtbar, key = { it.serverId }) { server ->
            ServerZeile(server) { onOpen(server) }
        }
    }
}

/** Eine Zeile: Zustand, Hostname, Agent-Meldung und offene Meldungen. */
@Composable
private fun ServerZeile(server: ServerState, onClick: () -> Unit) {
    // The whole card is the click target and opens the detail screen for this server.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot reads the raw state string of the server through Severity.of, not a Severity
            // value.
            SeverityDot(server.state, size = 14)
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(server.hostname, style = MaterialTheme.typography.titleMedium)
                val zuletzt = server.lastSeenMinutes?.let { formatMinutesAgo(it) }
                // Offline with lastSeenMinutes 12 gives "Agent still, zuletzt " plus
                // formatMinutesAgo(12). Offline with no value gives just "Agent still". Online
                // with no value gives null, and then no agent line is shown.
                val agent = if (!server.online) {
                    "Agent still" + (zuletzt?.let { ", zuletzt $it" } ?: "")
                } else {
                    zuletzt?.let { "Zuletzt gemeldet $it" }
                }
                agent?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Each open problem appears as its monitorTypeLabel, joined with commas on one
                // line.
                if (server.problems.isNotEmpty()) {
                    Text(
                        server.problems.joinToString(", ") { monitorTypeLabel(it.type) },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Zustand der Flotte in Worten, für die Titelzeile "N Server, …". */
fun label(s: Severity): String = when (s) {
    Severity.OK -> "alles in Ordnung"
    Severity.INFO -> "Hinweise"
    Severity.WARNING -> "Warnung"
    Severity.CRITICAL -> "kritisch"
}

/** Farbiger Punkt für einen Zustand, wie ihn [Severity.of] liest. */
@Composable
fun SeverityDot(state: String, size: Int) {
    // The size is in dp and the dot is drawn as a filled circle.
    Box(Modifier.size(size.dp).background(Severity.of(state).color(), CircleShape))
}

/** Eine Farbe je Schweregrad. */
fun Severity.color(): Color = when (this) {
    Severity.OK -> Color(0xFF2E7D32)
    Severity.INFO -> Color(0xFF1565C0)
    Severity.WARNING -> Color(0xFFEF6C00)
    Severity.CRITICAL -> Color(0xFFC62828)
}
