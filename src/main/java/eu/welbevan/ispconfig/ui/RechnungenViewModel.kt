package eu.welbevan.ispconfig.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.ispconfig.data.KundeInfo
import eu.welbevan.ispconfig.data.Kundenverzeichnis
import eu.welbevan.ispconfig.data.MonitorRepository
import eu.welbevan.ispconfig.data.Nachrichtenvorlage
import eu.welbevan.ispconfig.data.Position
import eu.welbevan.ispconfig.data.PositionsEingabe
import eu.welbevan.ispconfig.data.RechnungsFilter
import eu.welbevan.ispconfig.data.RechnungsRepository
import eu.welbevan.ispconfig.data.RechnungsSortierung
import eu.welbevan.ispconfig.data.SessionProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rechnungen auf derselben [SessionProvider]-Session wie der Monitor.
 */
class RechnungenViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Invoices use the monitor's session, so no separate login is needed.
     */
    private val session: SessionProvider = MonitorRepository(app).sessionProvider()
    private val repo = RechnungsRepository(session)
    private val kundenverzeichnis = Kundenverzeichnis(session)

    private val _state = MutableStateFlow(RechnungenUi())
    val state: StateFlow<RechnungenUi> = _state.asStateFlow()

    /** Aktuelle Ladegeneration: jede neue Anfrage ueberholt eine ggf. langsamere aeltere. */
    private var ladeNr = 0
    private var sucheJob: Job? = null

    /** Eigenes Verzeichnis im Cache fuer das jeweils angezeigte Rechnungs-PDF. */
    private val pdfOrdner = File(app.cacheDir, "rechnungen")

    init {
        // Reste aus einem abgebrochenen Lauf des vorigen Prozesses wegraeumen.
        pdfOrdner.listFiles()?.forEach { it.delete() }
    }

    /** Oeffnet das Tool in der Liste, mit [kunde] auf dessen Rechnungen gefiltert. */
    fun oeffnen(kunde: KundeInfo? = null) {
        // Building a fresh state resets the view, the list, the current invoice and any messages.
        // Only the master data and the sort order are carried over.
        _state.value = RechnungenUi(
            aktiv = true,
            // Mit Kunde alle Rechnungen, sonst nur die offenen.
            filter = if (kunde != null) RechnungsFilter.ALLE else RechnungsFilter.OFFEN,
            kunde = kunde,
            steuersaetze = _state.value.steuersaetze,
            vorlagen = _state.value.vorlagen,
            nachrichtenvorlagen = _state.value.nachrichtenvorlagen,
            kunden = _state.value.kunden,
            // Die Sortierung bleibt erhalten, die Suche beginnt leer.
            sortierung = _state.value.sortierung,
        )
        neuLaden()
    }

    /** Schliesst und raeumt das PDF auf. */
    fun schliessen() {
        pdfAufraeumen()
        // The view falls back to Liste, so nothing refers to the deleted PDF file.
        _state.value = _state.value.copy(aktiv = false, ansicht = RechnungsAnsicht.Liste, rechnung = null)
    }

    /**
     * Fuer System-Back: solange das Tool aktiv ist, geht [zurueck] zuerst innerhalb des Tools
     * zurueck; erst von der Liste aus wird es geschlossen.
     */
    fun kannZurueck(): Boolean = _state.value.aktiv

    fun zurueck() {
        val aktuell = _state.value
        when (val ansicht = aktuell.ansicht) {
            // PDF → Detail.
            is RechnungsAnsicht.Pdf -> {
                pdfAufraeumen()
                // Without a loaded invoice this becomes Detail(""), with an empty id.
                _state.value = aktuell.copy(ansicht = RechnungsAnsicht.Detail(aktuell.rechnung?.id ?: ""))
            }
            is RechnungsAnsicht.PositionBearbeiten ->
                _state.value = aktuell.copy(ansicht = RechnungsAnsicht.Detail(ansicht.rechnungId), fehler = null)
            // Detail und Kundenauswahl → Liste.
            is RechnungsAnsicht.Detail, RechnungsAnsicht.KundeWaehlen -> {
                // Reload the list, because writes in the detail view may have changed the invoices
                // shown.
                _state.value = aktuell.copy(ansicht = RechnungsAnsicht.Liste, rechnung = null, fehler = null)
                neuLaden()
            }
            RechnungsAnsicht.Liste -> schliessen()
        }
    }

    /**
     * Liste suchen, sortieren und filtern. Eine geaenderte Suche wird erst nach 400 ms ohne
     * weitere Aenderung geladen; Sortierung und Filter laden sofort.
     */
    fun auswahlSetzen(suche: String, sortierung: RechnungsSortierung, filter: RechnungsFilter) {
        val aktuell = _state.value
        // Without any change there is no reload, and a pending debounce is not restarted.
        if (suche == aktuell.suche && sortierung == aktuell.sortierung && filter == aktuell.filter) return
        _state.value = aktuell.copy(filter = filter, suche = suche, sortierung = sortierung)

        // Any pending debounced search is cancelled. A sort or filter change then loads at once,
        // including the new search text.
        sucheJob?.cancel()
        if (sortierung != aktuell.sortierung || filter != aktuell.filter) {
            neuLaden()
        } else {
            sucheJob = viewModelScope.launch {
                delay(400L)
                neuLaden()
            }
        }
    }

    fun kundenfilterAufheben() {
        _state.value = _state.value.copy(kunde = null)
        neuLaden()
    }

    fun neuLaden() {
        when (val ansicht = _state.value.ansicht) {
            is RechnungsAnsicht.Detail -> rechnungLaden(ansicht.id)
            RechnungsAnsicht.Liste -> listeLaden(anhaengen = false)
            // Die uebrigen Ansichten haben nichts nachzuladen.
            RechnungsAnsicht.KundeWaehlen -> Unit
            is RechnungsAnsicht.PositionBearbeiten -> Unit
            is RechnungsAnsicht.Pdf -> Unit
        }
    }

    /** Naechste Liste-Seite (Scrollende). */
    fun mehrLaden() = listeLaden(anhaengen = true)

    private fun listeLaden(anhaengen: Boolean) {
        val aktuell = _state.value
        // A second append while a load is running would request the same offset twice. A full
        // reload is not blocked: it bumps ladeNr and so drops the pending result.
        if (anhaengen && aktuell.laden) return
        val nr = ++ladeNr
        _state.value = aktuell.copy(laden = true, fehler = null)
        viewModelScope.launch {
            try {
                // Beim Anhaengen ist die Laenge der bisherigen Liste der Offset.
                val offset = if (anhaengen) aktuell.liste.size else 0
                val antwort = repo.liste(
                    filter = aktuell.filter,
                    clientId = aktuell.kunde?.id,
                    offset = offset,
                    suche = aktuell.suche,
                    sortierung = aktuell.sortierung,
                )
                // A newer load has bumped ladeNr in the meantime, so this result is stale and is
                // dropped instead of overwriting the newer list.
                if (nr != ladeNr) return@launch
                // Re-read the state because it may have changed while the request was pending.
                // Copying `aktuell` here would undo those changes.
                val jetzt = _state.value  // waehrenddessen evtl. Erfolg/Fehler anderswo gesetzt
                _state.value = jetzt.copy(
                    liste = if (anhaengen) jetzt.liste + antwort.rechnungen else antwort.rechnungen,
                    anzahl = antwort.anzahl,
                    anzahlOffen = antwort.anzahlOffen,
                    summeOffen = antwort.summeOffen,
                    laden = false,
                )
            } catch (e: Exception) {
                if (nr != ladeNr) return@launch
                _state.value = _state.value.copy(laden = false, fehler = e.message ?: "Liste nicht geladen")
            }
        }
    }

    fun rechnungOeffnen(id: String) {
        _state.value = _state.value.copy(
            ansicht = RechnungsAnsicht.Detail(id), rechnung = null, fehler = null, hinweis = null,
        )
        rechnungLaden(id)
        stammdatenLaden()
    }

    private fun rechnungLaden(id: String) {
        val nr = ++ladeNr
        _state.value = _state.value.copy(laden = true, fehler = null)
        viewModelScope.launch {
            try {
                val rechnung = repo.rechnung(id)
                // A newer load has bumped ladeNr meanwhile, e.g. another invoice was opened: drop this one.
                if (nr != ladeNr) return@launch
                _state.value = _state.value.copy(laden = false, rechnung = rechnung)
            } catch (e: Exception) {
                if (nr != ladeNr) return@launch
                _state.value = _state.value.copy(laden = false, fehler = e.message ?: "Rechnung nicht geladen")
            }
        }
    }

    /** Steuersaetze, Positionsvorlagen und Nachrichtenvorlagen, solange sie noch fehlen. */
    private fun stammdatenLaden() {
        val aktuell = _state.value
        // Positionsvorlagen are not checked. If only they failed, they stay empty until the other
        // two are also missing.
        if (aktuell.steuersaetze.isNotEmpty() && aktuell.nachrichtenvorlagen.isNotEmpty()) return
        viewModelScope.launch {
            // Jeder Block einzeln: ein Fehler ergibt dort eine leere Liste.
            val steuersaetze = runCatching { repo.steuersaetze() }.getOrDefault(emptyList())
            val vorlagen = runCatching { repo.positionsvorlagen() }.getOrDefault(emptyList())
            val nachrichtenvorlagen = runCatching { repo.nachrichtenvorlagen() }.getOrDefault(emptyList())
            _state.value = _state.value.copy(
                steuersaetze = steuersaetze,
                vorlagen = vorlagen,
                nachrichtenvorlagen = nachrichtenvorlagen,
            )
        }
    }

    /** Neue Rechnung: mit Kundenfilter fuer diesen Kunden, sonst wird der Kunde erst gewaehlt. */
    fun neu() {
        val kunde = _state.value.kunde
        if (kunde != null) {
            entwurfAnlegen(kunde)
            return
        }
        _state.value = _state.value.copy(ansicht = RechnungsAnsicht.KundeWaehlen, fehler = null)
        // The customer list is fetched only once per ViewModel. After that the cached list is
        // reused.
        if (_state.value.kunden.isEmpty()) {
            viewModelScope.launch {
                _state.value = _state.value.copy(kunden = kundenverzeichnis.kunden())
            }
        }
    }

    /** Legt fuer [kunde] einen Entwurf an und geht direkt in dessen Detailansicht. */
    fun entwurfAnlegen(kunde: KundeInfo) {
        schreiben("Entwurf angelegt.") {
            val id = repo.entwurfAnlegen(kunde.id)
            // Switch to the new draft's detail view here, because schreiben then reloads the
            // invoice by the returned id.
            _state.value = _state.value.copy(ansicht = RechnungsAnsicht.Detail(id))
            stammdatenLaden()
            id
        }
    }

    fun positionBearbeiten(position: Position?) {
        val rechnung = _state.value.rechnung ?: return
        // Positions can only be edited on drafts. Other invoices leave the view unchanged.
        if (!rechnung.entwurf) return
        _state.value = _state.value.copy(
            ansicht = RechnungsAnsicht.PositionBearbeiten(rechnung.id, position),
            fehler = null, hinweis = null,
        )
    }

    fun positionSpeichern(eingabe: PositionsEingabe) {
        // This only acts from the edit view. A null position passes a null position id to the
        // repository.
        val ansicht = _state.value.ansicht as? RechnungsAnsicht.PositionBearbeiten ?: return
        schreiben(null) {
            repo.positionSpeichern(ansicht.rechnungId, ansicht.position?.id, eingabe)
            _state.value = _state.value.copy(ansicht = RechnungsAnsicht.Detail(ansicht.rechnungId))
            ansicht.rechnungId
        }
    }

    fun positionLoeschen(position: Position) {
        val rechnung = _state.value.rechnung ?: return
        schreiben("Position entfernt.") {
            repo.positionLoeschen(position.id)
            rechnung.id
        }
    }

    /** Schliesst die Rechnung ab. */
    fun abschliessen() {
        val rechnung = _state.value.rechnung ?: return
        schreiben("Abgeschlossen.") {
            repo.abschliessen(rechnung.id)
            rechnung.id
        }
    }

    fun senden(vorlage: Nachrichtenvorlage) {
        val rechnung = _state.value.rechnung ?: return
        schreiben("Gesendet.") {
            repo.senden(rechnung.id, vorlage.id)
            rechnung.id
        }
    }

    fun alsBezahlt() {
        val rechnung = _state.value.rechnung ?: return
        schreiben("Als bezahlt markiert.") {
            repo.alsBezahlt(rechnung.id)
            rechnung.id
        }
    }

    /**
     * Laedt das PDF der Rechnung, legt es im eigenen Cache-Ordner ab und zeigt es an.
     */
    fun pdfAnsehen() {
        val rechnung = _state.value.rechnung ?: return
        if (_state.value.beschaeftigt) return
        _state.value = _state.value.copy(beschaeftigt = true, fehler = null, hinweis = null)
        viewModelScope.launch {
            try {
                val bytes = repo.pdf(rechnung.id)

                // Dateizugriffe auf dem IO-Dispatcher.
                val datei = withContext(Dispatchers.IO) {
                    pdfOrdner.mkdirs()
                    // Clear earlier PDFs first, so the folder never holds more than the one being
                    // shown.
                    pdfOrdner.listFiles()?.forEach { it.delete() }
                    // Dateiname aus der Rechnungsnummer.
                    File(pdfOrdner, pdfName(rechnung.nummer)).also { it.writeBytes(bytes) }
                }
                _state.value = _state.value.copy(
                    beschaeftigt = false,
                    ansicht = RechnungsAnsicht.Pdf(datei = datei, titel = rechnung.nummer),
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(beschaeftigt = false, fehler = e.message ?: "PDF nicht geladen")
            }
        }
    }

    private fun pdfAufraeumen() {
        pdfOrdner.listFiles()?.forEach { it.delete() }
    }

    /**
     * Remove the cached PDF when the ViewModel is discarded.
     */
    override fun onCleared() = pdfAufraeumen()

    /**
     * Schreiboperation: `beschaeftigt` verhindert eine zweite gleichzeitige; danach wird die
     * Rechnung mit der zurueckgegebenen Id neu geladen.
     */
    private fun schreiben(erfolg: String?, aktion: suspend () -> String) {
        // A second write while one is running is ignored without any message. pdfAnsehen uses the
        // same flag, so a download and a write also exclude each other.
        if (_state.value.beschaeftigt) return
        _state.value = _state.value.copy(beschaeftigt = true, fehler = null, hinweis = null)
        viewModelScope.launch {
            try {
                val id = aktion()
                // The success text is set before the reload. rechnungLaden clears only fehler, so
                // the text stays visible.
                _state.value = _state.value.copy(beschaeftigt = false, hinweis = erfolg)
                rechnungLaden(id)
            } catch (e: Exception) {
                // Nach einem Fehler den Stand vom Server neu laden; rechnungLaden leert fehler, daher
                // wird die Meldung danach gesetzt.
                _state.value.rechnung?.let { rechnungLaden(it.id) }
                _state.value = _state.value.copy(beschaeftigt = false, fehler = e.message ?: "Fehlgeschlagen")
            }
        }
    }

    companion object {
        /**
         * Dateiname fuer das PDF aus der Rechnungsnummer. Alles ausser A-Z, a-z, 0-9, _ und -
         * wird zu _ (ein Schraegstrich waere im Pfad sonst ein Unterordner).
         */
        fun pdfName(nummer: String): String {
            // The blank fallback only applies to an empty number, since every other character is
            // kept or becomes _. For example, "RE/17 a" becomes "RE_17_a.pdf".
            val bereinigt = nummer.replace(Regex("""[^A-Za-z0-9_-]"""), "_").ifBlank { "rechnung" }
            return "$bereinigt.pdf"
        }
    }
}
