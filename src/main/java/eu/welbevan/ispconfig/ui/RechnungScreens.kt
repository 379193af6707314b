/*
 * Draws the invoice area: a menu, a paged and filterable invoice list, a customer picker for new
 * drafts, an invoice detail with positions and totals, a position form and a PDF viewer.
 * RechnungenBereich picks the screen from ui.ansicht, and rechnungsTitel gives the matching top
 * bar title, so both must cover the same views. All shown state comes in as RechnungenUi, and
 * every user action goes to RechnungenViewModel. Local state holds only unsaved form input, search
 * text and open dialogs.
 */
package eu.welbevan.ispconfig.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import eu.welbevan.ispconfig.data.Geld
import eu.welbevan.ispconfig.data.Listen
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.Nachrichtenvorlage
import eu.welbevan.ispconfig.data.Position
import eu.welbevan.ispconfig.data.PositionsEingabe
import eu.welbevan.ispconfig.data.RechnungKurz
import eu.welbevan.ispconfig.data.RechnungsFilter
import eu.welbevan.ispconfig.data.RechnungsSortierung
import eu.welbevan.ispconfig.data.SteuerWahl
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The composable lambdas of this file that capture nothing come from RechnungEtiketten.

/** Kunden-Menü: Kunden | Rechnungen. */
@Composable
fun KundenMenu(onKunden: () -> Unit, onRechnungen: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both buttons only forward the tap; navigating to the area is up to the caller.
        OutlinedButton(onClick = onKunden, modifier = Modifier.fillMaxWidth(), content = RechnungEtiketten.kunden)
        OutlinedButton(onClick = onRechnungen, modifier = Modifier.fillMaxWidth(), content = RechnungEtiketten.rechnungen)
    }
}

/** Titel der oberen Leiste, je Ansicht einer. */
fun rechnungsTitel(ui: RechnungenUi): String = when (val a = ui.ansicht) {
    // An exhaustive when expression, so a new view does not compile until it is handled here.
    // Detail falls back to "Rechnung" while no invoice is loaded, shows "Entwurf" for a draft, and
    // otherwise shows the number, e.g. "Rechnung 17".
    RechnungsAnsicht.Liste -> "Rechnungen"
    RechnungsAnsicht.KundeWaehlen -> "Kunde wählen"
    is RechnungsAnsicht.Detail -> ui.rechnung?.let { if (it.entwurf) "Entwurf" else "Rechnung ${it.nummer}" } ?: "Rechnung"
    is RechnungsAnsicht.PositionBearbeiten -> if (a.position == null) "Neue Position" else "Position bearbeiten"
    is RechnungsAnsicht.Pdf -> a.titel
}

@Composable
fun RechnungenBereich(ui: RechnungenUi, vm: RechnungenViewModel) {
    // Also exhaustive over the views. Only PositionBearbeiten and Pdf pass their view object on,
    // because they carry their own data.
    when (val a = ui.ansicht) {
        RechnungsAnsicht.Liste -> RechnungenListe(ui, vm)
        RechnungsAnsicht.KundeWaehlen -> KundeWaehlenListe(ui, vm)
        is RechnungsAnsicht.Detail -> RechnungDetail(ui, vm)
        is RechnungsAnsicht.PositionBearbeiten -> PositionFormular(ui, a, vm)
        is RechnungsAnsicht.Pdf -> RechnungPdf(a)
    }
}

@Composable
private fun RechnungenListe(ui: RechnungenUi, vm: RechnungenViewModel) {
    val sortierungen = RechnungsSortierung.entries
    val filter = RechnungsFilter.entries
    // Holds the pages loaded so far, which can be fewer than ui.anzahl reports.
    val liste = ui.liste
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The header works with ListenWahl's string ids, so the enum choices are
                // translated both ways. The first sort and filter entries show as no choice
                // (null), and an id that matches no entry falls back to the first entry. Picking
                // the default sort therefore yields null, which maps back to the first entry.
                ListenKopf(
                    wahl = ListenWahl(
                        suche = ui.suche,
                        sortierung = ui.sortierung.api.takeIf { it != sortierungen.first().api },
                        filter = ui.filter.api.takeIf { it != filter.first().api },
                    ),
                    onWahl = { w ->
                        vm.auswahlSetzen(
                            w.suche,
                            sortierungen.firstOrNull { it.api == w.sortierung } ?: sortierungen.first(),
                            filter.firstOrNull { it.api == w.filter } ?: filter.first(),
                        )
                    },
                    suchHinweis = "Nummer oder Kunde",
                    sortierungen = sortierungen.map { Wahlpunkt(it.api, it.label) },
                    filter = filter.map { Wahlpunkt(it.api, it.label) },
                    treffer = Listen.treffer(liste.size, ui.anzahl),
                )
                // Shown only while the list is narrowed to one customer. Tapping the chip, or its
                // close icon, lifts that filter through the view model.
                ui.kunde?.let { k ->
                    InputChip(
                        selected = true,
                        onClick = vm::kundenfilterAufheben,
                        label = { Text("Kunde: ${k.name}") },
                        trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Filter ${k.name} aufheben") },
                    )
                }
                // Open count and open total come from the UI state, not from the loaded pages, so
                // they cover the whole selection.
                Text(
                    "${ui.anzahlOffen} offen, zusammen ${Geld.format(ui.summeOffen)}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Fehler(ui.fehler)
                // The empty notice needs a finished load and no error, so a failed load does not
                // read as an empty selection.
                if (!ui.laden && liste.isEmpty() && ui.fehler == null) {
                    Text("Keine Rechnungen in dieser Auswahl.", modifier = Modifier.padding(8.dp))
                }
            }
        }
        // Rows are drawn by RechnungListeEintrag for index i. Keys and content types come from
        // adapters built over the same liste, with an id selector given for the keys.
        items(
            count = liste.size,
            key = RechnungListeKeyAdapter({ it.id }, liste),
            contentType = RechnungListeContentTypeAdapter(RechnungListeNullContentType, liste),
        ) { i -> RechnungListeEintrag(liste, vm).invoke(this, i) }
        // While a page loads, the spinner takes the last slot. Otherwise, if fewer invoices are
        // held than ui.anzahl and there is no error, a trigger item asks for the next page. With
        // 50 of 120 loaded, the key is mehr50. The error check stops a failing page from being
        // requested again and again.
        if (ui.laden) {
            item(content = RechnungEtiketten.ladekreis)
        } else if (liste.size < ui.anzahl && ui.fehler == null) {
            // Composed only once the list end scrolls into view; the key changes with each page.
            item(key = "mehr${liste.size}") { LaunchedEffect(liste.size) { vm.mehrLaden() } }
        }
    }
}

/** Eine Rechnung als Karte: Nummer, Betrag, Kunde, Datum und Stand. */
@Composable
fun RechnungKarte(rechnung: RechnungKurz, onOpen: () -> Unit) {
    // The whole card is clickable, and opening is left to onOpen.
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A blank number marks a draft, which has no number yet.
                Text(rechnung.nummer.ifBlank { "Entwurf" }, style = MaterialTheme.typography.titleMedium)
                Text(Geld.format(rechnung.betrag), style = MaterialTheme.typography.titleMedium)
            }
            Text(rechnung.kunde, style = MaterialTheme.typography.bodyMedium)
            // The date joined with the stand, e.g. a formatted date followed by " · versandt".
            Text(
                "${Geld.datum(rechnung.datum)} · " +
                    stand(rechnung.gedruckt, rechnung.versandt, rechnung.bezahlt, rechnung.uneinbringlich),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Stand einer Rechnung; der späteste Schritt zählt. */
private fun stand(gedruckt: Boolean, versandt: Boolean, bezahlt: Boolean, uneinbringlich: Boolean) = when {
    // Checked in order: an unprinted invoice reads Entwurf whatever else is set, and
    // uneinbringlich beats bezahlt, which beats versandt. Printed, sent and paid gives "bezahlt".
    // Printed and nothing else gives "gedruckt".
    !gedruckt -> "Entwurf"
    uneinbringlich -> "uneinbringlich"
    bezahlt -> "bezahlt"
    versandt -> "versandt"
    else -> "gedruckt"
}

@Composable
private fun KundeWaehlenListe(ui: RechnungenUi, vm: RechnungenViewModel) {
    // The search text lives only in this composable, so it starts empty each time the picker is
    // shown.
    var suche by remember { mutableStateOf("") }
    // Filters the customers already held in ui.kunden; no request is made per keystroke.
    val treffer = ui.kunden.filter { it.passt(suche) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = suche,
                    onValueChange = { suche = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = RechnungEtiketten.kundeSuchen,
                    singleLine = true,
                )
                Fehler(ui.fehler)
            }
        }
        // The customers come once per view model; until then, and while the draft is created, a spinner.
        if (ui.kunden.isEmpty() || ui.beschaeftigt) item(content = RechnungEtiketten.ladekreis)
        // Each row gets the busy flag and vm.entwurfAnlegen as its pick action. Keys and content
        // types come from adapters over the filtered list.
        items(
            count = treffer.size,
            key = KundeWaehlenKeyAdapter({ it.id }, treffer),
            contentType = KundeWaehlenContentTypeAdapter(KundeWaehlenNullContentType, treffer),
        ) { i -> KundeWaehlenEintrag(treffer, ui.beschaeftigt, vm::entwurfAnlegen).invoke(this, i) }
    }
}

@Composable
private fun RechnungDetail(ui: RechnungenUi, vm: RechnungenViewModel) {
    // Null until the invoice has been loaded.
    val r = ui.rechnung
    var sendenOffen by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ui.hinweis?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Fehler(ui.fehler)
        // While a shown invoice reloads, no spinner appears; only a busy action or a first load
        // without an invoice shows one.
        if (ui.beschaeftigt || (ui.laden && r == null)) CircularProgressIndicator()
        // Ends the column early, so only hint, error and spinner show until an invoice exists.
        if (r == null) return@Column
        Text(r.kunde, style = MaterialTheme.typography.headlineSmall)
        if (r.anschrift.isNotBlank()) Text(r.anschrift, style = MaterialTheme.typography.bodyMedium)
        if (r.email.isNotBlank()) Text(r.email, style = MaterialTheme.typography.bodySmall)
        // Joins the number (left out while blank), the date and the stand with " · ".
        // uneinbringlich is passed as false, so this line never shows that state. A set payment
        // date is appended as " am " plus the formatted date.
        Text(
            listOfNotNull(
                r.nummer.takeIf { it.isNotBlank() },
                Geld.datum(r.datum),
                stand(r.gedruckt, r.versandt, r.bezahlt, false) +
                    r.zahlungsdatum.takeIf { it.isNotBlank() }?.let { " am ${Geld.datum(it)}" }.orEmpty(),
            ).joinToString(" · "),
            style = MaterialTheme.typography.titleSmall,
        )
        HorizontalDivider()
        // An empty invoice still shows its totals below, as returned by r.summen.
        if (r.positionen.isEmpty()) Text("Noch keine Positionen.")
        // Positions can be edited and removed only on drafts and while nothing is busy.
        r.positionen.forEach { p -> PositionKarte(p, r.entwurf, ui.beschaeftigt, vm) }
        val summen = r.summen
        Betrag("Netto", summen.netto)
        Betrag("MwSt.", summen.steuer)
        Betrag("Brutto", summen.brutto)
        HorizontalDivider()
        // A draft offers adding positions and finalizing. A finalized invoice offers the PDF,
        // sending and, until paid, marking it as paid.
        if (r.entwurf) {
            OutlinedButton(
                onClick = { vm.positionBearbeiten(null) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.beschaeftigt,
                content = RechnungEtiketten.positionHinzufuegen,
            )
            Button(
                onClick = vm::abschliessen,
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.beschaeftigt,
                content = RechnungEtiketten.abschliessen,
            )
        } else {
            OutlinedButton(
                onClick = vm::pdfAnsehen,
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.beschaeftigt,
                content = RechnungEtiketten.pdfAnsehen,
            )
            // Only opens the template dialog; sending happens after a template is picked. The
            // label names the address when the invoice has one.
            OutlinedButton(
                onClick = { sendenOffen = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.beschaeftigt,
            ) { Text(if (r.email.isBlank()) "Per E-Mail senden" else "An ${r.email} senden") }
            // Hidden once the invoice is paid, so it cannot be marked twice from here.
            if (!r.bezahlt) {
                Button(
                    onClick = vm::alsBezahlt,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !ui.beschaeftigt,
                    content = RechnungEtiketten.alsBezahlt,
                )
            }
        }
    }
    // The dialog closes before vm.senden runs. r?.nummer covers the case where ui.rechnung has
    // become null while the dialog is open.
    if (sendenOffen) {
        SendenDialog(
            r?.nummer.orEmpty(),
            ui.nachrichtenvorlagen,
            onSenden = { v ->
                sendenOffen = false
                vm.senden(v)
            },
            onAbbrechen = { sendenOffen = false },
        )
    }
}

@Composable
private fun SendenDialog(
    nummer: String,
    vorlagen: List<Nachrichtenvorlage>,
    onSenden: (Nachrichtenvorlage) -> Unit,
    onAbbrechen: () -> Unit,
) {
    // Not keyed, but the dialog leaves the composition when closed, so each opening starts with no
    // template chosen.
    var wahl by remember { mutableStateOf<Nachrichtenvorlage?>(null) }
    AlertDialog(
        onDismissRequest = onAbbrechen,
        title = { Text("Rechnung $nummer senden") },
        text = {
            Column {
                if (vorlagen.isEmpty()) Text("Keine Nachrichtenvorlage für Rechnungen.")
                // The whole row is selectable. The RadioButton has no click handler of its own, so
                // a tap anywhere in the row picks the template.
                vorlagen.forEach { v ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = wahl == v, onClick = { wahl = v }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = wahl == v, onClick = null)
                        Text(v.name, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onAbbrechen, content = RechnungEtiketten.sendenAbbrechen) },
        confirmButton = {
            TextButton(
                onClick = { wahl?.let(onSenden) },
                enabled = wahl != null,
                content = RechnungEtiketten.senden,
            )
        },
    )
}

/** Eine Position mit Netto, Steuer und Brutto; im Entwurf zum Bearbeiten und Entfernen. */
@Composable
private fun PositionKarte(p: Position, entwurf: Boolean, beschaeftigt: Boolean, vm: RechnungenViewModel) {
    // The card opens the position form only on a draft and only while nothing is busy.
    Card(Modifier.fillMaxWidth().clickable(enabled = entwurf && !beschaeftigt) { vm.positionBearbeiten(p) }) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(p.beschreibung, style = MaterialTheme.typography.bodyLarge)
                // Quantity, price and rate as entered, e.g. quantity 2.50 and rate 19.00 show as
                // "2,5 × … , MwSt. 19 %".
                Text(
                    "${zahl(p.menge)} × ${Geld.format(p.preis)}, MwSt. ${zahl(p.mwst)} %",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "netto ${Geld.format(p.netto)} · Steuer ${Geld.format(p.steuer)} · brutto ${Geld.format(p.brutto)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The delete button exists only on drafts. It calls the view model directly, without a
            // confirmation.
            if (entwurf) {
                IconButton(
                    onClick = { vm.positionLoeschen(p) },
                    enabled = !beschaeftigt,
                    content = RechnungEtiketten.positionEntfernen,
                )
            }
        }
    }
}

@Composable
private fun Betrag(label: String, wert: BigDecimal) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(Geld.format(wert), style = MaterialTheme.typography.bodyLarge)
    }
}

/** Zahl ohne Nullen am Ende, mit Dezimalkomma; so nimmt sie auch Geld.eingabe zurück. */
private fun zahl(wert: BigDecimal): String = wert.stripTrailingZeros().toPlainString().replace('.', ',')

@Composable
private fun PositionFormular(ui: RechnungenUi, a: RechnungsAnsicht.PositionBearbeiten, vm: RechnungenViewModel) {
    // Null means a new position, which also decides the button text and the starting values.
    val p = a.position
    // Every form state is keyed on a, so switching to another position or to a new one resets all
    // inputs.
    var suche by remember(a) { mutableStateOf("") }
    var beschreibung by remember(a) { mutableStateOf(p?.beschreibung.orEmpty()) }
    // A new position starts at quantity "1" with an empty price, which counts as 0 on save.
    var menge by remember(a) { mutableStateOf(p?.let { zahl(it.menge) } ?: "1") }
    var preis by remember(a) { mutableStateOf(p?.let { zahl(it.preis) }.orEmpty()) }
    var inklMwst by remember(a) { mutableStateOf(false) }
    // A stored rate id becomes a fixed choice. A missing or blank id means automatic tax.
    var steuer by remember(a) {
        mutableStateOf(p?.steuersatzId?.takeIf { it.isNotBlank() }?.let { SteuerWahl.Fest(it) } ?: SteuerWahl.Auto)
    }
    var meldung by remember(a) { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            value = suche,
            onValueChange = { suche = it },
            modifier = Modifier.fillMaxWidth(),
            label = RechnungEtiketten.vorlageSuchen,
            singleLine = true,
        )
        // Eine Vorlage füllt Beschreibung, Netto-Preis und Steuersatz.
        if (suche.isNotBlank()) {
            // Each matching template is shown as a button. Picking one resets the gross flag,
            // because the template price is net, and clears the search, which hides the
            // suggestions again.
            ui.vorlagen.filter { it.passt(suche) }.forEach { v ->
                OutlinedButton(
                    onClick = {
                        beschreibung = v.beschreibung.ifBlank { v.name }
                        preis = zahl(v.preis)
                        inklMwst = false
                        steuer = v.steuersatzId.takeIf { it.isNotBlank() }?.let { SteuerWahl.Fest(it) } ?: SteuerWahl.Auto
                        suche = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("${v.name} · ${Geld.format(v.preis)}") }
            }
        }
        HorizontalDivider()
        OutlinedTextField(
            value = beschreibung,
            onValueChange = { beschreibung = it },
            modifier = Modifier.fillMaxWidth(),
            label = RechnungEtiketten.beschreibung,
        )
        // Kept as raw text and parsed only on save, so any input is accepted while typing.
        OutlinedTextField(
            value = menge,
            onValueChange = { menge = it },
            modifier = Modifier.fillMaxWidth(),
            label = RechnungEtiketten.menge,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(
            value = preis,
            onValueChange = { preis = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (inklMwst) "Preis brutto" else "Preis netto") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // The whole row toggles the flag, which also switches the price label between gross and
        // net.
        Row(
            Modifier.fillMaxWidth().clickable { inklMwst = !inklMwst },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = inklMwst, onCheckedChange = { inklMwst = it })
            Text("Preis enthält MwSt.")
        }
        Text("Steuer", style = MaterialTheme.typography.bodyLarge)
        // Automatic tax is selected when no fixed rate is chosen.
        FilterChip(
            selected = steuer == SteuerWahl.Auto,
            onClick = { steuer = SteuerWahl.Auto },
            label = RechnungEtiketten.steuerAuto,
            modifier = Modifier.fillMaxWidth(),
        )
        // One chip per tax rate. A chip is selected when steuer equals SteuerWahl.Fest of its id.
        ui.steuersaetze.forEach { s ->
            FilterChip(
                selected = steuer == SteuerWahl.Fest(s.id),
                onClick = { steuer = SteuerWahl.Fest(s.id) },
                label = { Text("${s.name} (${zahl(s.satz)} %)") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The form's own parse message takes precedence over the view model's error.
        Fehler(meldung ?: ui.fehler)
        // Both numbers are parsed with Geld.eingabe, and only the first failure is reported.
        // Quantity "abc" gives the Menge message, and nothing is sent. If both fail, only the
        // Menge message shows. If both parse, the entry goes to positionSpeichern with the trimmed
        // description.
        Button(
            onClick = {
                val m = Geld.eingabe(menge)
                // Ein leerer Preis gilt als 0.
                val pr = Geld.eingabe(preis.ifBlank { "0" })
                meldung = when {
                    m == null -> "Menge ist keine Zahl (höchstens 9 Stellen vor und 4 nach dem Komma)."
                    pr == null -> "Preis ist keine Zahl (höchstens 9 Stellen vor und 4 nach dem Komma)."
                    else -> null
                }
                if (m != null && pr != null) {
                    vm.positionSpeichern(PositionsEingabe(m, pr, inklMwst, steuer, beschreibung.trim()))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.beschaeftigt,
        ) { Text(if (p == null) "Hinzufügen" else "Speichern") }
        // Leaves the form through the view model and drops the inputs.
        OutlinedButton(
            onClick = vm::zurueck,
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.beschaeftigt,
            content = RechnungEtiketten.positionAbbrechen,
        )
        // Shown while the save or another action runs; both buttons are disabled meanwhile.
        if (ui.beschaeftigt) CircularProgressIndicator()
    }
}

@Composable
private fun RechnungPdf(a: RechnungsAnsicht.Pdf) {
    // Needed for the FileProvider URI and for starting the share chooser.
    val kontext = LocalContext.current
    // Null while rendering; an empty list where this device cannot render the file.
    val seiten by produceState<List<ImageBitmap>?>(null, a.datei) {
        // Renders on the IO dispatcher. Any failure becomes an empty list, which shows as the
        // notice below. Keyed on a.datei, so another file starts again from null.
        value = withContext(Dispatchers.IO) { runCatching { pdfSeitenLaden(a.datei) }.getOrDefault(emptyList()) }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Shares the file as a FileProvider content URI with a read grant, so the receiving
            // app can read it without file access. The authority must match the provider declared
            // for the app, or getUriForFile throws.
            Button(
                onClick = {
                    val uri = FileProvider.getUriForFile(kontext, "eu.welbevan.ispconfig.files", a.datei)
                    val senden = Intent(Intent.ACTION_SEND)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    kontext.startActivity(Intent.createChooser(senden, a.titel))
                },
                modifier = Modifier.fillMaxWidth(),
                content = RechnungEtiketten.teilen,
            )
        }
        // A local copy, because a delegated property cannot be smart cast in the checks below.
        val s = seiten
        when {
            // Still rendering.
            s == null -> item(content = RechnungEtiketten.ladekreis)
            // Rendering failed or produced no pages, but sharing still works.
            s.isEmpty() -> item {
                Text("Die Seiten von ${a.datei.name} lassen sich hier nicht anzeigen; teilen geht trotzdem.")
            }
            else -> items(s.size) { i ->
                Image(
                    s[i],
                    contentDescription = "Seite ${i + 1}",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}
