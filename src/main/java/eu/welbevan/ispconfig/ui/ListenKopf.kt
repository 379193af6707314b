/*
 * Renders the uniform list header: a search field, a sort menu, optional perspective and group
 * chips, and a status line showing the effective sort, the hit text and a way back to the full
 * list. The header holds no list state of its own. Every control builds a changed copy of the
 * caller's ListenWahl and passes it to onWahl, and the caller must feed it back as wahl for the UI
 * to change. In both sortierungen and filter the first entry is the default. It is stored as null,
 * and the header maps null back to that first entry when rendering. SortierKnopf is shared by both
 * layouts. KeineTreffer is a separate empty state whose reset is left to the caller.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import eu.welbevan.ispconfig.R
import eu.welbevan.ispconfig.data.ListenWahl

/**
 * Suchfeld + Sortier-Schalter — der einheitliche Listen-Kopf. Unter dem Feld
 * zeigt der Kopf die wirksame Sortierung sichtbar an.
 *
 * [filter] = nebeneinander stellbare Perspektiven; der erste Eintrag ist der
 * Standard. — [gruppen] = Bereiche, von denen einer gewählt werden kann;
 * erneutes Antippen hebt ihn auf. [treffer] wird rechts als Text angezeigt,
 * bei [ListenWahl.eingeschraenkt] führt ein Knopf zurück zur vollen Liste.
 */
@Composable
fun ListenKopf(
    wahl: ListenWahl,
    onWahl: (ListenWahl) -> Unit,
    suchHinweis: String,
    sortierungen: List<Wahlpunkt>,
    modifier: Modifier = Modifier,
    filter: List<Wahlpunkt> = emptyList(),
    gruppen: List<String> = emptyList(),
    gruppenLabel: String = "",
    treffer: String? = null,
    /** Ohne Suchfeld — der Sortier-Knopf rutscht dann in die Bereich-Zeile. */
    mitSuche: Boolean = true,
) {
    val fokus = LocalFocusManager.current
    // Falls back to the first sort when wahl.sortierung is null or matches no id. It is null only
    // when sortierungen is empty, which leaves the status text empty and no menu item checked.
    val gewaehlt =
        sortierungen.firstOrNull { it.id == wahl.sortierung } ?: sortierungen.firstOrNull()
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (mitSuche) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field is controlled: each keystroke only reaches the screen if the caller
                // writes the copied ListenWahl back into wahl.
                OutlinedTextField(
                    value = wahl.suche,
                    onValueChange = { onWahl(wahl.copy(suche = it)) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(suchHinweis) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (wahl.suche.isNotEmpty()) {
                            // Clearing empties only suche, so filter, group and sort stay as they
                            // are.
                            IconButton(onClick = { onWahl(wahl.copy(suche = "")) }) {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = stringResource(R.string.such_leeren),
                                )
                            }
                        }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { fokus.clearFocus() }),
                )
                // Draws nothing when there are fewer than two sorts, leaving the field alone in
                // the row.
                SortierKnopf(wahl, onWahl, sortierungen, gewaehlt)
            }
        }
        // Die zweite Zeile zeigen wenn es Filter- ODER Bereichswerte gibt ODER
        // der Sortier-Knopf hierher muss (keine Suchleiste). Nur bei "kein
        // Filter + kein Bereich + mit Suchleiste" bleibt sie weg — dort hängt
        // der Sortier-Knopf ohnehin rechts neben dem Suchfeld.
        val zweiteZeile =
            filter.size > 1 || gruppen.isNotEmpty() || !mitSuche
        if (zweiteZeile) {
            // The row scrolls sideways instead of wrapping, so a long list of chips stays on one
            // line.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Perspektiven nur, wenn es mehr als eine gibt.
                if (filter.size > 1) {
                    // null means the default, so the first chip shows as selected. With filter [a,
                    // b] and wahl.filter null, chip a is highlighted.
                    val aktuell = wahl.filter ?: filter.first().id
                    // Tapping the first chip stores null and tapping any other stores its id.
                    // Re-tapping the selected chip writes the same value again, so perspectives do
                    // not toggle off the way groups do.
                    filter.forEach { f ->
                        FilterChip(
                            selected = aktuell == f.id,
                            onClick = {
                                onWahl(
                                    wahl.copy(filter = if (f.id == filter.first().id) null else f.id),
                                )
                            },
                            label = { Text(f.label) },
                        )
                    }
                }
                if (gruppen.isNotEmpty()) {
                    // The caption is drawn only for a non-blank label, so the chips can also stand
                    // without one.
                    if (gruppenLabel.isNotBlank()) {
                        Text(
                            "$gruppenLabel:",
                            Modifier.padding(start = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Groups are matched by their string. If gruppen contains a duplicate, both
                    // chips appear selected together.
                    gruppen.forEach { g ->
                        FilterChip(
                            selected = wahl.gruppe == g,
                            // Antippen des gewählten Bereichs hebt ihn auf.
                            onClick = { onWahl(wahl.copy(gruppe = if (g == wahl.gruppe) null else g)) },
                            label = { Text(g) },
                        )
                    }
                }
                // Ohne Suchfeld wandert der Sortier-Knopf hierher (siehe oben).
                if (!mitSuche) SortierKnopf(wahl, onWahl, sortierungen, gewaehlt)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Shows the effective sort, including the first-entry fallback when nothing is stored.
            Text(
                gewaehlt?.let { "Sortiert: ${it.label}" }.orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
            )
            // treffer is shown exactly as the caller formats it. Null hides it.
            if (treffer != null) {
                Text(treffer, style = MaterialTheme.typography.labelSmall)
            }
            // Zurück zur vollen Liste; nur die Sortierung bleibt erhalten.
            if (wahl.eingeschraenkt) {
                // Builds a fresh ListenWahl with only the sort carried over, so every other field
                // takes the constructor's defaults.
                TextButton(onClick = { onWahl(ListenWahl(sortierung = wahl.sortierung)) }) {
                    Text("zeige alles")
                }
            }
        }
    }
}

/**
 * Icon button that opens a dropdown of all sorts and returns early when there are fewer than two.
 * Picking an item closes the menu and writes that item's id, or null for the first item, through
 * onWahl. The gewaehlt entry carries a check mark, and the other entries get an equal-width
 * placeholder so the labels line up. Dismissing the menu changes nothing.
 */
@Composable
private fun SortierKnopf(
    wahl: ListenWahl,
    onWahl: (ListenWahl) -> Unit,
    sortierungen: List<Wahlpunkt>,
    gewaehlt: Wahlpunkt?,
) {
    if (sortierungen.size < 2) return
    // Open/closed is purely local UI state, kept across recompositions by remember.
    var offen by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { offen = true }) {
            Icon(Icons.AutoMirrored.Filled.Sort, stringResource(R.string.such_sortieren))
        }
        // Tapping outside or pressing back only closes the menu, and the stored sort is left
        // untouched.
        DropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
            sortierungen.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.label) },
                    onClick = {
                        offen = false
                        // Der erste Punkt ist der Standard und wird als null
                        // gespeichert.
                        onWahl(
                            wahl.copy(
                                sortierung =
                                    if (s.id == sortierungen.first().id) null else s.id,
                            ),
                        )
                    },
                    leadingIcon = {
                        if (s == gewaehlt) {
                            // s == gewaehlt uses data-class equality, so both id and label must
                            // match.
                            Icon(Icons.Default.Check, contentDescription = "gewählt")
                        } else {
                            // Reserves the icon's 24 dp so unchecked labels align with the checked
                            // one.
                            Spacer(Modifier.size(24.dp))
                        }
                    },
                )
            }
        }
    }
}

/** "Keine Treffer" samt Weg zurück. */
@Composable
fun KeineTreffer(onZuruecksetzen: () -> Unit) {
    // Centered empty state for when the current selection matches nothing.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Keine Treffer für diese Auswahl.", style = MaterialTheme.typography.bodyLarge)
        // What gets reset is decided entirely by the caller's onZuruecksetzen.
        TextButton(onClick = onZuruecksetzen) { Text("Auswahl zurücksetzen") }
    }
}

/** Ein Eintrag im Sortier-Menü oder in der Filter-Zeile des Listen-Kopfs. */
data class Wahlpunkt(val id: String, val label: String)

