/*
 * Renders the detail view of one server from a DetailUiState as a scrollable column of cards: open
 * problems, disk usage, services, pending updates, two 24-hour sparklines, grouped numeric
 * metrics, WordPress findings and fail2ban events. ServerDetailScreen is the only public entry
 * point. It hands the state, or lists from it, to the private card composables. Each card returns
 * early and draws nothing when its input is empty, so only cards with content appear. The cards
 * are stacked in the order of the calls, 16 dp apart, and the sparkline shares formatValue with
 * its min/max labels.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.welbevan.ispconfig.data.HistoryPoint
import eu.welbevan.ispconfig.data.Metric
import eu.welbevan.ispconfig.data.WpIssue
import eu.welbevan.ispconfig.data.asDiskUsage
import eu.welbevan.ispconfig.data.asServices
import eu.welbevan.ispconfig.data.formatMetricValue
import eu.welbevan.ispconfig.data.monitorTypeLabel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Gesamtbild eines Servers: Load- und RAM-Verlauf, alle Metriken, Funde. */
@Composable
fun ServerDetailScreen(state: DetailUiState) {
    // With no server in the state nothing is drawn at all, not even the loading spinner, because
    // this check runs before the loading check.
    val server = state.server ?: return

    // While loading, a centred spinner replaces the whole screen, so error text and cards stay
    // hidden until loading ends.
    if (state.loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // verticalScroll comes before padding in the chain, so the padding lies inside the scrolled
    // content and scrolls along with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // An error is shown above the cards but does not stop them from rendering, so data already
        // held in the state stays visible.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Aktuelle Probleme dieses Servers
        if (server.problems.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Offene Meldungen", style = MaterialTheme.typography.titleMedium)
                    // Each problem becomes one row: a dot sized 10 for its state and a readable
                    // label for its type.
                    server.problems.forEach { problem ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SeverityDot(problem.state, size = 10)
                            Text(
                                monitorTypeLabel(problem.type),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }

        // The order of these calls fixes the order of the cards on screen.
        DiskCard(state)
        ServicesCard(state)
        UpdatesCard(state)
        Sparkline("Load (1 min), 24 h", state.load1)
        // RAM passes maxHint 100, so the chart's top is pinned at 100 % instead of the highest
        // sample, while load scales to its own maximum.
        Sparkline("RAM belegt in %, 24 h", state.ram, maxHint = 100.0)
        MetricGroups(state.metrics)
        WpIssuesCard(state.wpIssues)

        if (state.events.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("fail2ban, letzte 24 h", style = MaterialTheme.typography.titleMedium)
                    // At most 20 events are listed, in the order the state holds them. For
                    // example, 27 events give 20 rows followed by "… und 7 weitere".
                    state.events.take(20).forEach { event ->
                        Text(
                            "${event.createdAt}  ${event.action}  " +
                                "${event.sourceIp}  (${event.jail})",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (state.events.size > 20) {
                        Text(
                            "… und ${state.events.size - 20} weitere",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/** Numerische Messwerte, gruppiert nach Messungsart. */
@Composable
private fun MetricGroups(metrics: List<Metric>) {
    if (metrics.isEmpty()) return
    // Entries without a numeric value are dropped, so a type whose metrics are all non-numeric
    // gets no card. The row text still comes from formatMetricValue on the raw value.
    val numeric = metrics.filter { it.numeric != null }
    // groupBy keeps the order in which each type first appears, so cards follow the list order,
    // while rows inside a card are sorted by key.
    numeric.groupBy { it.type }.forEach { (type, group) ->
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(type, style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold)
                HorizontalDivider()
                group.sortedBy { it.key }.forEach { metric ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(
                            metric.key,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            formatMetricValue(metric.key, metric.value),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/** Einfacher Canvas-Chart ohne externe Abhängigkeit. */
@Composable
private fun Sparkline(title: String, points: List<HistoryPoint>, maxHint: Double? = null) {
    // Points without a numeric value are skipped. The remaining samples are spaced evenly by
    // index, not by timestamp, so gaps in the series do not show.
    val values = points.mapNotNull { it.numeric }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f))
                // The header shows the last numeric value even when there are too few points to
                // draw a line.
                values.lastOrNull()?.let {
                    Text(formatValue(it), style = MaterialTheme.typography.titleMedium)
                }
            }
            // A line needs at least two points; with zero or one only the hint is shown.
            // return@Column leaves just the Column lambda, so the card and header still render.
            if (values.size < 2) {
                Text(
                    "Noch keine Verlaufsdaten. Die Historie füllt sich mit jedem Collector-Lauf.",
                    style = MaterialTheme.typography.bodySmall,
                )
                return@Column
            }
            val min = values.min()
            // min always comes from the data; max comes from maxHint when one is given, otherwise
            // from the data.
            val max = maxHint ?: values.max()
            // A span of 0.0001 or less, as in a flat series, is replaced by 1.0 to avoid dividing
            // by zero. Every point then sits on the bottom edge.
            val span = (max - min).takeIf { it > 0.0001 } ?: 1.0
            // The colour is read here because the Canvas draw lambda is not composable and cannot
            // read MaterialTheme.
            val lineColor = MaterialTheme.colorScheme.primary
            Canvas(Modifier.fillMaxWidth().height(96.dp)) {
                // The points are spread over the full width: 5 values on 400 px give stepX = 100,
                // and x runs 0, 100, …, 400.
                val stepX = size.width / (values.size - 1)
                val path = Path()
                values.forEachIndexed { idx, value ->
                    val x = idx * stepX
                    // Canvas y grows downward, so the value is inverted: min maps to the bottom
                    // and min + span to the top. With min 0.2, span 1.0, value 0.7 and height 96,
                    // y = 96 − 0.5 × 96 = 48.
                    val y = size.height - ((value - min) / span).toFloat() * size.height
                    if (idx == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, color = lineColor, style = Stroke(width = 3f))
            }
            // The min label sits left and the max label right. For RAM the right label reads 100
            // even when no sample reached it.
            Row(Modifier.fillMaxWidth()) {
                Text(formatValue(min), style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.weight(1f))
                Text(formatValue(max), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Values of 100 or more are truncated to whole numbers, and smaller ones get two decimals: 123.9
 * gives "123", 1.5 gives "1.50". format uses the default locale, so the decimal separator can be a
 * comma.
 */
private fun formatValue(value: Double): String =
    if (value >= 100) value.toInt().toString() else "%.2f".format(value)

/** Plattenbelegung als LinearProgressIndicator je Partition. */
@Composable
private fun DiskCard(state: DetailUiState) {
    // The call is made even when disk or its data is null, so asDiskUsage takes a nullable
    // receiver. An empty result hides the whole card.
    val usages = state.disk?.data.asDiskUsage()
    if (usages.isEmpty()) return
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Plattenbelegung",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold)
            usages.forEach { usage ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(
                            usage.mounted,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "${usage.used} / ${usage.size}  (${usage.percent})",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The bar appears only when percentValue is non-null, while the row above
                    // always prints the raw percent text.
                    usage.percentValue?.let { pct ->
                        val tint = when {
                            pct >= 90 -> Color(0xFFC62828)
                            pct >= 75 -> Color(0xFFEF6C00)
                            else -> MaterialTheme.colorScheme.primary
                        }
                        LinearProgressIndicator(
                            progress = { pct / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = tint,
                        )
                    }
                }
            }
        }
    }
}

/** Dienste: läuft/aus als Ampel. */
@Composable
private fun ServicesCard(state: DetailUiState) {
    // Only services flagged relevant are listed. If none are, the card is hidden even when the
    // data holds services.
    val services = state.services?.data.asServices().filter { it.relevant }
    if (services.isEmpty()) return
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Dienste",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold)
            services.forEach { service ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The dot colour depends on up alone: one fixed colour for running and another
                    // for not running.
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(
                                if (service.up) Color(0xFF2E7D32) else Color(0xFFC62828),
                                CircleShape,
                            ),
                    )
                    Text(service.name, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f))
                    Text(if (service.up) "läuft" else "aus",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Lists WordPress findings. The header counts all issues, but only the first 15 get a row. Each
 * row has a dot coloured by level.color() and is titled by the domain, or by the issue code when
 * the domain is null or blank.
 */
@Composable
private fun WpIssuesCard(issues: List<WpIssue>) {
    if (issues.isEmpty()) return
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "WordPress: ${issues.size} offene Funde",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            issues.take(15).forEach { issue ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(10.dp).background(issue.level.color(), CircleShape))
                    Column {
                        Text(issue.domain?.takeIf { it.isNotBlank() } ?: issue.code,
                            style = MaterialTheme.typography.bodyMedium)
                        Text(issue.message, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // 18 issues give 15 rows plus "… und 3 weitere".
            if (issues.size > 15) {
                Text("… und ${issues.size - 15} weitere", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Ausstehende Updates, auf 25 Zeilen gekappt. */
@Composable
private fun UpdatesCard(state: DetailUiState) {
    // The card is hidden when there is no updates entry or its state is "ok" or "no_state". Any
    // other state, including unknown ones, goes on to read the output.
    val upd = state.updates ?: return
    if (upd.state == "ok" || upd.state == "no_state") return
    // The text is taken only when data is a JSON object whose "output" is a primitive. Any other
    // shape falls through orEmpty to an empty string, which hides the card.
    val rawText = upd.data?.let { (it as? JsonObject)?.get("output") }
        ?.let { (it as? JsonPrimitive)?.content }
        ?.trim().orEmpty()
    if (rawText.isEmpty()) return
    // Trimming beforehand removes leading and trailing blank lines. lines() then splits on \n,
    // \r\n and \r.
    val lines = rawText.lines()
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Ausstehende Updates",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold)
            // At most 25 lines are shown in monospace, keeping column-aligned package lists
            // readable. For example, 40 lines give 25 rows plus "... und 15 weitere Zeilen".
            lines.take(25).forEach { line ->
                Text(line, style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace)
            }
            if (lines.size > 25) {
                Text("... und ${lines.size - 25} weitere Zeilen",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
