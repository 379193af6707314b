/*
 * Renders generic screens for any object kind described by an ObjectDef: a menu of kinds, a list
 * of records, and an edit form. Records travel as maps from field key to string. The list applies
 * the search, sort, filter and group choice that the caller holds in a ListenWahl. The form keeps
 * its own editable copy of the values, validates them on save, and hands only the changed entries
 * to the caller. Choice fields share the private Auswahl dropdown, and text fields get their
 * keyboard from tastatur. Loading, error and saving state come in from the caller, and user intent
 * goes back out through callbacks.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import eu.welbevan.ispconfig.data.Aktion
import eu.welbevan.ispconfig.data.Auswahlwert
import eu.welbevan.ispconfig.data.FieldDef
import eu.welbevan.ispconfig.data.FieldType
import eu.welbevan.ispconfig.data.KundeInfo
import eu.welbevan.ispconfig.data.Listen
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.ObjectDef
import eu.welbevan.ispconfig.data.ServerDirectory
import eu.welbevan.ispconfig.data.ServerInfo
import eu.welbevan.ispconfig.data.angeboten
import eu.welbevan.ispconfig.data.changedValues
import eu.welbevan.ispconfig.data.formInitialValue
import eu.welbevan.ispconfig.data.formNewValue

/** Bereichsmenü: ein Eintrag je Objektart, benannt nach ihrer Mehrzahl. */
@Composable
fun SectionMenu(objects: List<ObjectDef>, onOpen: (ObjectDef) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // One button per ObjectDef, in the order given. An empty list leaves an empty column.
        objects.forEach { def ->
            OutlinedButton(onClick = { onOpen(def) }, modifier = Modifier.fillMaxWidth()) {
                Text(def.plural)
            }
        }
    }
}

/** Liste einer Objektart mit Suche, Sortierung, Filter und Gruppen aus ihrer [ObjectDef]. */
@Composable
fun ObjectListScreen(
    def: ObjectDef,
    records: List<Map<String, String>>,
    loading: Boolean,
    error: String?,
    onOpen: (Map<String, String>) -> Unit,
    hinweis: String?,
    wahl: ListenWahl,
    onWahl: (ListenWahl) -> Unit,
) {
    // Keyed on def, records and wahl, so the searched, filtered and sorted list is rebuilt only
    // when one of them changes, not on every recomposition such as when loading or hinweis flip.
    val sichtbar = remember(def, records, wahl) {
        Listen.anwenden(records, wahl, def::suchtexte, def.sortierungen, def.filter, def.gruppierung)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The hit count compares sichtbar.size with records.size through Listen.treffer. The group
        // options are built from all records rather than from the visible ones.
        item {
            ListenKopf(
                wahl = wahl,
                onWahl = onWahl,
                suchHinweis = "${def.plural} durchsuchen",
                sortierungen = def.sortierungen.map { Wahlpunkt(it.id, it.label) },
                filter = def.filter.map { Wahlpunkt(it.id, it.label) },
                gruppen = Listen.gruppen(records, def.gruppierung),
                gruppenLabel = def.gruppierung?.label.orEmpty(),
                treffer = Listen.treffer(sichtbar.size, records.size),
            )
        }
        // Hint, error, spinner and empty notices share one item, so they stay above the cards and
        // scroll with them.
        item {
            hinweis?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Fehler(error)
            if (loading) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Empty notices only once loaded and without an error, so a failed load does not read
            // as an empty list.
            if (!loading && error == null && sichtbar.isEmpty()) {
                if (records.isEmpty()) {
                    Text("Keine ${def.plural} vorhanden.", modifier = Modifier.padding(8.dp))
                } else {
                    // Builds a fresh choice that carries over only the current sort. Every other
                    // field takes ListenWahl's defaults, and the result is reported through
                    // onWahl.
                    KeineTreffer { onWahl(ListenWahl(sortierung = wahl.sortierung)) }
                }
            }
        }
        // One card per visible record. Title, state and subtitle all come from def, and state or
        // subtitle are left out when def returns null for them.
        items(sichtbar) { r ->
            Card(Modifier.fillMaxWidth().clickable { onOpen(r) }) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // weight(1f) gives the title the remaining width, so the state text stays
                        // at the right edge even with a long title.
                        Text(def.titel(r), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        def.zustand(r)?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                    }
                    def.untertitel(r)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

/**
 * Formular einer Objektart: neu ([record] null, mit den Feldern nur fürs Anlegen) oder bestehend
 * (ohne sie; schreibgeschützte Felder gesperrt). Speichern prüft Pflichtfelder und Formate und
 * reicht nur die geänderten Werte an [onSave].
 */
@Composable
fun ObjectEditScreen(
    def: ObjectDef,
    record: Map<String, String>?,
    saving: Boolean,
    error: String?,
    servers: List<ServerInfo>,
    kunden: List<KundeInfo>,
    lookups: Map<String, List<Auswahlwert>>,
    onSave: (Map<String, String>) -> Unit,
    onAktion: (Aktion) -> Unit,
    extra: (@Composable (Map<String, String>) -> Unit)?,
) {
    // A null record means creating. This flag chooses the field set, the initial values and the
    // diff mode in changedValues.
    val neu = record == null
    // Neu: Felder nur fürs Anlegen ja, schreibgeschützte (noch leer) nein; bestehend umgekehrt.
    val felder = def.fields.filter { if (neu) !it.nurLesen else !it.createOnly }
    // Keyed on def.id and record, so opening another record or kind resets the form. New records
    // start from formNewValue, and existing ones from formInitialValue of the stored string, where
    // a missing key counts as empty.
    val anfang = remember(def.id, record) {
        felder.associate { f ->
            f.key to if (record == null) formNewValue(f) else formInitialValue(f, record[f.key].orEmpty())
        }
    }
    // Editable copy seeded from anfang and remembered with anfang as its key, so a reset of anfang
    // drops unsaved edits. anfang itself is never written and serves as the baseline for
    // changedValues.
    val werte = remember(anfang) { mutableStateMapOf(*anfang.toList().toTypedArray()) }
    // Validation messages are also keyed on anfang, so they vanish when another record is opened.
    var meldungen by remember(anfang) { mutableStateOf(emptyList<String>()) }
    // The action waiting for confirmation; null means no dialog is open.
    var frage by remember { mutableStateOf<Aktion?>(null) }

    // Gibt es für ein leeres Serverfeld genau einen passenden Server, ist er gewählt.
    LaunchedEffect(anfang, servers) {
        // Only fields that are still blank are touched, so a loaded or chosen server is never
        // overwritten. The effect reruns when the servers list arrives or changes. If preselect
        // returns null, the field stays empty.
        felder.filter { it.type == FieldType.SERVER && werte[it.key].isNullOrBlank() }.forEach { f ->
            ServerDirectory.preselect(servers, f.role)?.let { werte[f.key] = it }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each field's widget is picked by its type. Every widget writes through setzen into
        // werte, which recomposes the form with the new value.
        felder.forEach { f ->
            val wert = werte[f.key].orEmpty()
            val setzen: (String) -> Unit = { werte[f.key] = it }
            when (f.type) {
                // Stored as "y" or "n". Any other stored value shows as off and becomes "y" or "n"
                // only once toggled.
                FieldType.YESNO -> Column {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(f.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        Switch(
                            checked = wert == "y",
                            onCheckedChange = { setzen(if (it) "y" else "n") },
                            enabled = !f.nurLesen,
                        )
                    }
                    f.hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                FieldType.SELECT -> Auswahl(f, wert, f.options, setzen)
                // Offers only the servers that have the field's role. The server id is the stored
                // value and the server name is the label.
                FieldType.SERVER -> Auswahl(
                    f, wert, servers.filter { it.has(f.role) }.map { it.id to it.name }, setzen,
                )
                // The empty value stands for no customer. Each label joins name and customer
                // number with " · " and drops a blank number. Name "A" with number "17" gives "A ·
                // 17", and with a blank number just "A".
                FieldType.CLIENT -> Auswahl(
                    f, wert,
                    listOf("" to "Kein Kunde") + kunden.map { k ->
                        k.id to listOfNotNull(k.name, k.kundennummer.takeIf { it.isNotBlank() }).joinToString(" · ")
                    },
                    setzen,
                )
                // With a lookup, angeboten derives the offered entries from the loaded ones. It is
                // given a resolver that reads another field's key from the current edits first,
                // then from the stored record. Without a lookup, all loaded entries are offered,
                // and none if nothing is loaded under this key.
                FieldType.LOOKUP -> Auswahl(
                    f, wert,
                    (f.lookup?.angeboten(lookups[f.key].orEmpty()) { werte[it] ?: record?.get(it) } ?: lookups[f.key].orEmpty())
                        .map { it.wert to it.label },
                    setzen,
                )
                else -> OutlinedTextField(
                    value = wert,
                    onValueChange = setzen,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !f.nurLesen,
                    label = { Text(f.label) },
                    placeholder = if (f.type == FieldType.DATE) { { Text("JJJJ-MM-TT") } } else null,
                    supportingText = f.hint?.let { h -> { Text(h) } },
                    singleLine = f.type != FieldType.MULTILINE,
                    minLines = if (f.type == FieldType.MULTILINE) 3 else 1,
                    visualTransformation = if (f.type == FieldType.PASSWORD) {
                        // Only the display is masked; werte holds the plain text, and that is what
                        // is saved.
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = tastatur(f.type)),
                )
            }
        }

        // Messages from the last save attempt are shown one per Fehler, above the error passed in
        // by the caller.
        meldungen.forEach { Fehler(it) }
        Fehler(error)
        // Read-only fields are skipped during validation. onSave runs only when no field produced
        // a message, and changedValues then compares werte with anfang across all of def.fields.
        Button(
            onClick = {
                meldungen = felder.filterNot { it.nurLesen }.mapNotNull { f ->
                    val wert = werte[f.key].orEmpty()
                    // A required blank field gets only the fill-in message and is not
                    // format-checked. A required empty field labelled Name yields "Name: bitte
                    // ausfüllen." Any other field goes to pruefe, which returns a message or null.
                    if (f.required && wert.isBlank()) "${f.label}: bitte ausfüllen." else f.pruefe(wert)
                }
                if (meldungen.isEmpty()) onSave(changedValues(def.fields, werte.toMap(), anfang, neu))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) { Text("Speichern") }
        // While saving, the button is disabled and a spinner appears below it.
        if (saving) CircularProgressIndicator()

        // Actions and extra content exist only for stored records, since they work on the record
        // as loaded.
        if (record != null) {
            // Only actions whose moeglich accepts the stored record are offered. A tap only sets
            // frage, and the action itself waits for the dialog.
            def.aktionen.filter { it.moeglich(record) }.forEach { aktion ->
                OutlinedButton(
                    onClick = { frage = aktion },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                ) { Text(aktion.label) }
            }
            // extra receives the stored record, not the values edited so far.
            extra?.invoke(record)
        }
    }

    // Confirming clears frage before calling onAktion, so the dialog closes whatever onAktion
    // does. Dismissing or Abbrechen only clears frage.
    frage?.let { aktion ->
        AlertDialog(
            onDismissRequest = { frage = null },
            text = { Text(aktion.bestaetigung) },
            confirmButton = {
                TextButton(onClick = { frage = null; onAktion(aktion) }) { Text(aktion.label) }
            },
            dismissButton = { TextButton(onClick = { frage = null }) { Text("Abbrechen") } },
        )
    }
}

/** Auswahlfeld: zeigt die Bezeichnung des gewählten Werts, Antippen öffnet die Optionen. */
@Composable
private fun Auswahl(
    field: FieldDef,
    wert: String,
    optionen: List<Pair<String, String>>,
    onChange: (String) -> Unit,
) {
    // Whether the options menu is open. It is local to each Auswahl, so every choice field has its
    // own menu.
    var offen by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            // An unknown value (not offered, or the list not yet loaded) shows as it is.
            value = optionen.firstOrNull { it.first == wert }?.second ?: wert,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = !field.nurLesen,
            readOnly = true,
            label = { Text(field.label) },
            supportingText = field.hint?.let { h -> { Text(h) } },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
        )
        // Liegt über dem Feld, damit ein Tippen das Menü öffnet statt den Cursor zu setzen.
        Box(Modifier.matchParentSize().clickable(enabled = !field.nurLesen) { offen = true })
        // Picking an entry closes the menu and reports the entry's value, not its label.
        DropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
            optionen.forEach { (w, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { offen = false; onChange(w) })
            }
        }
    }
}

/**
 * Chooses the soft keyboard per field type. Any type not listed, DATE included, gets the plain
 * text keyboard.
 */
private fun tastatur(type: FieldType): KeyboardType = when (type) {
    FieldType.EMAIL -> KeyboardType.Email
    FieldType.PHONE -> KeyboardType.Phone
    FieldType.PASSWORD -> KeyboardType.Password
    FieldType.NUMBER -> KeyboardType.Number
    FieldType.DECIMAL -> KeyboardType.Decimal
    else -> KeyboardType.Text
}
