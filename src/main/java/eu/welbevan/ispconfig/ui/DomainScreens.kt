/*
 * Builds the Compose screens for checking, ordering and listing domains, plus a small menu that
 * leads into them. DomainsBereich picks one screen from the view held in DomainsUi: search,
 * options, confirmation, result or the order list. Every screen reads the shared DomainsUi and
 * calls back into DomainsViewModel, which moves the flow to the next view. Local remembered state
 * only holds choices tied to one domain or one offer. The final order call is wrapped in the
 * entsperren callback and runs only if that callback invokes it.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import eu.welbevan.ispconfig.data.Angebot
import eu.welbevan.ispconfig.data.BestellFilter
import eu.welbevan.ispconfig.data.BestellOptionen
import eu.welbevan.ispconfig.data.BestellSortierung
import eu.welbevan.ispconfig.data.Bestellung
import eu.welbevan.ispconfig.data.DomainText
import eu.welbevan.ispconfig.data.DOMAIN_ENDUNGEN
import eu.welbevan.ispconfig.data.Geld
import eu.welbevan.ispconfig.data.Listen
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.SuchErgebnis
import eu.welbevan.ispconfig.data.SuchListe
import eu.welbevan.ispconfig.data.Verfuegbarkeit

/** Web-Menü: Websites anlegen | Domains bestellen. */
@Composable
fun WebMenu(onWebsites: () -> Unit, onDomains: () -> Unit) {
    // Both buttons only forward to the caller's callbacks, so navigation from this menu is decided
    // entirely outside this function.
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedButton(onClick = onWebsites, modifier = Modifier.fillMaxWidth()) {
            Text("Websites anlegen")
        }
        OutlinedButton(onClick = onDomains, modifier = Modifier.fillMaxWidth()) {
            Text("Domains bestellen")
        }
    }
}

/**
 * The title comes from the current view: the options screen shows the result's display name, and
 * the result screen shows the ordered domain. The when has no else branch, so it must name every
 * view and stay in step with DomainsBereich.
 */
fun domainTitel(s: DomainsUi): String = when (val a = s.ansicht) {
    DomainAnsicht.Suche -> "Domains"
    is DomainAnsicht.Optionen -> a.ergebnis.anzeige
    is DomainAnsicht.Bestaetigung -> "Bestellung bestätigen"
    is DomainAnsicht.Ergebnis -> a.domain
    DomainAnsicht.Bestellungen -> "Domainbestellungen"
}

/**
 * Dispatches on the same view as domainTitel. Only the confirmation screen receives entsperren,
 * because only the real order goes through it.
 */
@Composable
fun DomainsBereich(s: DomainsUi, vm: DomainsViewModel, entsperren: (() -> Unit) -> Unit) {
    when (val a = s.ansicht) {
        DomainAnsicht.Suche -> DomainSuche(s, vm)
        is DomainAnsicht.Optionen -> DomainOptionen(s, a.ergebnis, vm)
        is DomainAnsicht.Bestaetigung -> DomainBestaetigung(s, a.angebot, vm, entsperren)
        is DomainAnsicht.Ergebnis -> DomainErgebnis(a, vm)
        DomainAnsicht.Bestellungen -> DomainBestellungen(s, vm)
    }
}

/**
 * Renders nothing for null, so every screen can pass ui.fehler directly without checking it first.
 */
@Composable
internal fun Fehler(text: String?) {
    if (text != null) {
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun DomainSuche(ui: DomainsUi, model: DomainsViewModel) {
    // The sorted and filtered list is recomputed only when the results or the list selection
    // change, so typing a name does not re-run it. The text search matches the display name only.
    val sichtbar = remember(ui.ergebnisse, ui.ergebnisWahl) {
        Listen.anwenden(
            liste = ui.ergebnisse,
            wahl = ui.ergebnisWahl,
            suchtexte = { listOf(it.anzeige) },
            sortierungen = SuchListe.sortierungen,
            filter = SuchListe.filter,
        )
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = ui.name,
                    onValueChange = model::nameSetzen,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Domainname") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { model.suchen() }),
                )
                // Die Endungsauswahl erübrigt sich bei einem vollen Namen.
                if (!ui.name.contains('.')) {
                    // Endings are laid out in rows of at most five chips. For example, twelve
                    // endings give rows of 5, 5 and 2.
                    DOMAIN_ENDUNGEN.chunked(5).forEach { reihe ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            reihe.forEach { endung ->
                                FilterChip(
                                    selected = endung in ui.endungen,
                                    onClick = { model.endungUmschalten(endung) },
                                    label = { Text(".$endung") },
                                )
                            }
                        }
                    }
                }
                // Disabled while a check is running or while the name is blank, so a search cannot
                // start twice at once or with no name.
                Button(
                    onClick = { model.suchen() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !ui.laden && ui.name.isNotBlank(),
                ) {
                    Text("Verfügbarkeit prüfen")
                }
                OutlinedButton(
                    onClick = { model.bestellungenOeffnen() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Bestellungen ansehen")
                }
                // Appears only while the countdown is positive. A countdown of 7 reads "in 7 s"
                // and disappears at 0.
                if (ui.countdown > 0) {
                    Text(
                        "Der Registrar erlaubt eine Prüfung je 10 Sekunden. " +
                            "Die übrigen Endungen kommen in ${ui.countdown} s.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Fehler(ui.fehler)
                if (ui.laden) CircularProgressIndicator()
            }
        }
        // Sort and filter controls appear only once there are at least two results. Text search is
        // switched off here, which is why the hint is empty.
        if (ui.ergebnisse.size > 1) {
            item {
                ListenKopf(
                    wahl = ui.ergebnisWahl,
                    onWahl = model::ergebnisWahlSetzen,
                    suchHinweis = "",
                    sortierungen = SuchListe.sortierungen.map { Wahlpunkt(it.id, it.label) },
                    filter = SuchListe.filter.map { Wahlpunkt(it.id, it.label) },
                    treffer = Listen.treffer(sichtbar.size, ui.ergebnisse.size),
                    mitSuche = false,
                )
            }
        }
        // Keying rows by domain keeps each card's identity when sorting or filtering reorders
        // them. Compose rejects duplicate keys, so each domain may appear only once in the list.
        items(sichtbar, key = { it.domain }) { ergebnis ->
            SuchKarte(ergebnis) { model.optionenOeffnen(ergebnis) }
        }
    }
}

@Composable
private fun SuchKarte(ergebnis: SuchErgebnis, onBestellen: () -> Unit) {
    // Only results that can be ordered become clickable. Tapping one opens the options screen
    // through the callback.
    Card(
        modifier = Modifier.fillMaxWidth().let { karte ->
            if (ergebnis.bestellbar) karte.clickable(onClick = onBestellen) else karte
        },
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(ergebnis.anzeige, style = MaterialTheme.typography.titleMedium)
                // Only the FREI state is drawn in the primary colour. Every other state uses the
                // muted colour.
                Text(
                    ergebnis.verfuegbarkeit.label,
                    color = if (ergebnis.verfuegbarkeit == Verfuegbarkeit.FREI) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // A missing offer takes precedence over any price. The price line appears only when
            // the ending is offered and a net price exists. The purchase price is added only when
            // it is not null.
            if (!ergebnis.angeboten) {
                Text(
                    "Endung nicht im Angebot (Preistabelle oder Verkaufspreis fehlt).",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (ergebnis.netto != null) {
                val einkauf = ergebnis.einkauf?.let { ", Einkauf ${Geld.format(it)}" }.orEmpty()
                Text(
                    "${Geld.format(ergebnis.netto)} netto je " +
                        "${DomainText.laufzeit(ergebnis.laufzeitMonate)} · ${ergebnis.registrar}$einkauf",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // An empty or blank error string adds no line to the card.
            if (ergebnis.fehler.isNotBlank()) {
                Text(ergebnis.fehler, style = MaterialTheme.typography.bodySmall)
            }
            if (ergebnis.bestellbar) {
                Text("Tippen zum Bestellen", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun DomainOptionen(ui: DomainsUi, ergebnis: SuchErgebnis, model: DomainsViewModel) {
    // These choices are remembered per domain, so opening another domain resets customer, server
    // and switches. The search text below is not keyed and keeps its value.
    val kunde = remember(ergebnis.domain) { mutableStateOf<String?>(null) }
    val server = remember(ergebnis.domain) { mutableStateOf<String?>(null) }
    val mail = remember(ergebnis.domain) { mutableStateOf(false) }
    val web = remember(ergebnis.domain) { mutableStateOf(false) }
    val db = remember(ergebnis.domain) { mutableStateOf(false) }
    val suche = remember { mutableStateOf("") }
    // Ein einziger Server wählt sich von selbst.
    if (server.value == null && ui.server.size == 1) server.value = ui.server.first().id

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Shows "?" in place of the price when the result has no net price.
        Text(
            "${ergebnis.anzeige} für ${ergebnis.netto?.let { Geld.format(it) } ?: "?"} netto " +
                "je ${DomainText.laufzeit(ergebnis.laufzeitMonate)}",
            style = MaterialTheme.typography.titleMedium,
        )
        Text("Für welchen Kunden?", style = MaterialTheme.typography.bodyLarge)
        if (ui.kunden.isEmpty()) {
            Text("Kundenliste nicht abrufbar (Recht \"Kunden (lesen)\").")
        }
        // The search field appears only for eight or more customers. Smaller lists are shown in
        // full.
        if (ui.kunden.size >= 8) {
            OutlinedTextField(
                value = suche.value,
                onValueChange = { suche.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kunde suchen") },
                singleLine = true,
            )
        }
        // The selected customer stays in the list even when it does not match the search. The list
        // is then cut to 20 chips. Each label is the name plus the customer number, joined by " ·
        // ", and the number is left out when it is blank.
        ui.kunden.filter { it.passt(suche.value) || it.id == kunde.value }.take(20).forEach { k ->
            FilterChip(
                selected = kunde.value == k.id,
                onClick = { kunde.value = k.id },
                label = {
                    Text(listOfNotNull(k.name, k.kundennummer.takeIf { it.isNotBlank() }).joinToString(" · "))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        HorizontalDivider()
        Text("Zielserver für Website und Mail", style = MaterialTheme.typography.bodyLarge)
        if (ui.server.isEmpty()) {
            Text("Serverliste nicht abrufbar (Kästchen \"Serverliste\").")
        }
        // One chip per server. Choosing a chip replaces the previous choice, so at most one server
        // is selected.
        ui.server.forEach { s ->
            FilterChip(
                selected = server.value == s.id,
                onClick = { server.value = s.id },
                label = { Text(s.name) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        HorizontalDivider()
        Text(
            "Nach der Registrierung anlegen (DNS-Zone und Rechnungsposition immer)",
            style = MaterialTheme.typography.bodyLarge,
        )
        Schalter("Maildomain", mail.value) { mail.value = it }
        // A database needs the website, so the website switch shows on whenever the database is
        // on, and switching the website off also clears the database. For example, with db on and
        // web off, the switch shows on and the request sends web = true.
        Schalter("Website", web.value || db.value) {
            web.value = it
            if (!it) db.value = false
        }
        Schalter("Datenbank (mit Website)", db.value) { db.value = it }

        Fehler(ui.fehler)
        // The button is enabled only when both a customer and a server are chosen, which the !! on
        // them rely on. The web flag is sent as web or db, matching what the switch shows.
        Button(
            onClick = {
                model.angebotHolen(
                    ergebnis,
                    BestellOptionen(
                        clientId = kunde.value!!,
                        serverId = server.value!!,
                        mail = mail.value,
                        web = web.value || db.value,
                        db = db.value,
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.beschaeftigt && kunde.value != null && server.value != null,
        ) { Text("Angebot einholen") }
        // Tells the user that fetching an offer orders nothing yet and that the offer stays valid
        // for ten minutes.
        Text(
            "Ein Angebot bestellt noch nichts. Es gilt zehn Minuten.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (ui.beschaeftigt) CircularProgressIndicator()
    }
}

/**
 * The label takes all the width the switch leaves free, so the switches line up at the right edge.
 */
@Composable
private fun Schalter(label: String, an: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = an, onCheckedChange = onChange)
    }
}

@Composable
private fun DomainBestaetigung(
    ui: DomainsUi,
    angebot: Angebot,
    model: DomainsViewModel,
    entsperren: (() -> Unit) -> Unit,
) {
    // Pro Angebot neu: das Häkchen gilt nur für dieses Angebot.
    val bestaetigt = remember(angebot.token) { mutableStateOf(false) }
    // When the id is missing from the loaded lists, for example because the list could not be
    // fetched, the raw id is shown instead, such as "Kunde 42".
    val kunde = ui.kunden.firstOrNull { it.id == angebot.clientId }?.name ?: "Kunde ${angebot.clientId}"
    val server = ui.server.firstOrNull { it.id == angebot.serverId }?.name ?: "Server ${angebot.serverId}"
    val laufzeit = DomainText.laufzeit(angebot.laufzeitMonate)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(angebot.anzeige, style = MaterialTheme.typography.headlineSmall)
        Zeile("Kunde", kunde)
        Zeile("Registrar", "${angebot.registrar}${angebot.einkauf?.let { ", Einkauf ${Geld.format(it)}" }.orEmpty()}")
        Zeile("Zielserver", server)
        // The DNS zone and the billing item are always listed. Mail, website and database appear
        // only when the offer carries them.
        Zeile(
            "Dazu",
            listOfNotNull(
                "DNS-Zone",
                "Rechnungsposition",
                "Maildomain".takeIf { angebot.mail },
                "Website".takeIf { angebot.web },
                "Datenbank".takeIf { angebot.db },
            ).joinToString(", "),
        )
        HorizontalDivider()
        Zeile("Preis netto", "${Geld.format(angebot.netto)} je $laufzeit")
        // Trailing zeros are removed from the rate, so 19.00 shows as "19 %" and 7.50 as "7.5 %".
        // A missing rate shows the note that the customer has none.
        Zeile(
            "MwSt.",
            angebot.mwstSatz
                ?.let { "${it.stripTrailingZeros().toPlainString()} %" }
                ?: "ohne Satz beim Kunden",
        )
        Zeile("Preis brutto", "${Geld.format(angebot.brutto)} je $laufzeit")
        Text(
            "Die Domain wird sofort beim Registrar bestellt. Das kostet Geld und lässt " +
                "sich nicht zurücknehmen; der Kunde bekommt die Rechnungsposition.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // angebotRest is in seconds and is shown as minutes and two-digit seconds, so 125 reads
        // "2:05". At zero or below the offer is shown as expired.
        Text(
            if (ui.angebotRest > 0) {
                "Angebot gilt noch ${ui.angebotRest / 60}:${(ui.angebotRest % 60).toString().padStart(2, '0')}"
            } else {
                "Angebot abgelaufen. Zurück und ein neues holen."
            },
            style = MaterialTheme.typography.labelLarge,
        )
        // The whole row toggles the tick, not only the checkbox itself.
        Row(
            Modifier.fillMaxWidth().clickable { bestaetigt.value = !bestaetigt.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = bestaetigt.value, onCheckedChange = { bestaetigt.value = it })
            Text(
                "Ich bestelle ${angebot.anzeige} kostenpflichtig für " +
                    "${Geld.format(angebot.brutto)} brutto je $laufzeit.",
            )
        }
        Fehler(ui.fehler)
        if (ui.ohneAntwort != null) {
            // Bestellung blieb ohne Antwort: nur das Ergebnis abfragen.
            OutlinedButton(
                onClick = { model.ergebnisAbfragen() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.beschaeftigt,
            ) { Text("Ergebnis abfragen") }
        } else {
            // Ordering needs the tick, remaining offer time and no running request. The click
            // hands the order call to entsperren as a lambda, so model.bestellen runs only if
            // entsperren invokes it.
            Button(
                onClick = { entsperren { model.bestellen(angebot) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = bestaetigt.value && ui.angebotRest > 0 && !ui.beschaeftigt,
            ) { Text("Kostenpflichtig bestellen") }
        }
        // Disabled while a request runs, so the user cannot leave the screen in the middle of an
        // order.
        OutlinedButton(
            onClick = { model.zurueck() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.beschaeftigt,
        ) { Text("Zurück, nichts bestellen") }
        if (ui.beschaeftigt) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                Text("Wird beim Registrar bestellt, das kann eine Minute dauern.")
            }
        }
    }
}

/**
 * Splits the row 40 to 60 between label and value, so every row on the confirmation screen lines
 * up.
 */
@Composable
private fun Zeile(label: String, wert: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, modifier = Modifier.weight(0.4f), style = MaterialTheme.typography.bodyMedium)
        Text(wert, modifier = Modifier.weight(0.6f), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Shows the registrar's answer for one order: the status text, any message, a note when the offer
 * had already been used, and the registration number for later lookup.
 */
@Composable
private fun DomainErgebnis(ergebnis: DomainAnsicht.Ergebnis, model: DomainsViewModel) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ergebnis.domain, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Status: ${DomainText.status(ergebnis.ergebnis.status)}",
            style = MaterialTheme.typography.titleMedium,
        )
        if (ergebnis.ergebnis.meldung.isNotBlank()) {
            Text(ergebnis.ergebnis.meldung)
        }
        if (ergebnis.ergebnis.wiederholt) {
            Text(
                "Dieses Angebot war schon eingelöst; es wurde nicht noch einmal bestellt.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Registrierung #${ergebnis.ergebnis.registrationId}. " +
                "Den weiteren Stand zeigt \"Bestellungen ansehen\".",
            style = MaterialTheme.typography.bodySmall,
        )
        Button(onClick = { model.bestellungenOeffnen() }, modifier = Modifier.fillMaxWidth()) {
            Text("Bestellungen und Kündigung")
        }
    }
}

@Composable
private fun DomainBestellungen(ui: DomainsUi, model: DomainsViewModel) {
    val sortierungen = BestellSortierung.entries
    val filter = BestellFilter.entries
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // The first sort order and the first filter are passed as null, as if nothing were
            // chosen. onWahl maps null or an unknown id back to the first entry. For example,
            // choosing the first sort sends null, which comes back as sortierungen.first().
            ListenKopf(
                wahl = ListenWahl(
                    suche = ui.bestellSuche,
                    sortierung = ui.bestellSortierung.api.takeIf { it != sortierungen.first().api },
                    filter = ui.bestellFilter.id.takeIf { it != filter.first().id },
                ),
                onWahl = { w ->
                    model.bestellAuswahlSetzen(
                        w.suche,
                        sortierungen.firstOrNull { it.api == w.sortierung } ?: sortierungen.first(),
                        filter.firstOrNull { it.id == w.filter } ?: filter.first(),
                    )
                },
                suchHinweis = "Domain oder Kunde",
                sortierungen = sortierungen.map { Wahlpunkt(it.api, it.label) },
                filter = filter.map { Wahlpunkt(it.id, it.label) },
                treffer = if (ui.bestellungen.size >= 50) "die ersten 50" else null,
            )
        }
        item {
            Fehler(ui.fehler)
            // The spinner appears only when no orders are shown yet, so a reload keeps the old
            // list visible.
            if (ui.laden && ui.bestellungen.isEmpty()) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // The empty text appears only after loading finished without an error, so an empty
            // list and a failed request are never confused.
            if (!ui.laden && ui.bestellungen.isEmpty() && ui.fehler == null) {
                Text("Keine Bestellungen in dieser Auswahl.", modifier = Modifier.padding(8.dp))
            }
        }
        // Rows are keyed by order id, so each id may appear only once in the list.
        items(ui.bestellungen, key = { it.id }) { bestellung ->
            BestellungKarte(bestellung)
        }
    }
}

/** Eine Bestellung als Karte: Domain, Kunde, Registrar, Stand, Daten und letzte Meldung. */
@Composable
private fun BestellungKarte(bestellung: Bestellung) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(bestellung.anzeige, style = MaterialTheme.typography.titleMedium)
                Text(DomainText.status(bestellung.status), style = MaterialTheme.typography.titleSmall)
            }
            Text("${bestellung.kunde} · ${bestellung.registrar}", style = MaterialTheme.typography.bodySmall)
            // Each date is dropped when blank. If both are blank, the line is empty, and if both
            // are present they are joined by " · ".
            Text(
                listOfNotNull(
                    bestellung.erstellt.takeIf { it.isNotBlank() }?.let { "bestellt $it" },
                    bestellung.ablauf.takeIf { it.isNotBlank() }?.let { "läuft bis $it" },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // The last message is shown only when it is not blank.
            if (bestellung.letzteMeldung.isNotBlank()) {
                Text(bestellung.letzteMeldung, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
