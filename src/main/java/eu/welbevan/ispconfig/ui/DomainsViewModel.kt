/*
 * Drives a domain search and order flow, publishing a single DomainsUi through state;
 * DomainAnsicht selects the visible step (search, options, confirmation, result, order list). A
 * search can return a server wait time, which starts a countdown that searches again on its own.
 * Picking a bookable result opens the options and loads customers and web servers once. Fetching
 * an offer moves to confirmation and starts a validity countdown. Ordering uses the offer token,
 * and if no answer arrives, the same token can be queried again. Each change copies the current
 * state, and all coroutines run in viewModelScope.
 */
package eu.welbevan.ispconfig.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.ispconfig.data.Angebot
import eu.welbevan.ispconfig.data.ApiException
import eu.welbevan.ispconfig.data.BestellFilter
import eu.welbevan.ispconfig.data.BestellOptionen
import eu.welbevan.ispconfig.data.BestellSortierung
import eu.welbevan.ispconfig.data.DomainRepository
import eu.welbevan.ispconfig.data.Kundenverzeichnis
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.MonitorRepository
import eu.welbevan.ispconfig.data.ServerDirectory
import eu.welbevan.ispconfig.data.SuchErgebnis
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DomainsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * One session feeds all three directories and the repository, so they all talk to the same
     * server login.
     */
    private val session = MonitorRepository(app).sessionProvider()
    private val repo = DomainRepository(session)
    private val kundenverzeichnis = Kundenverzeichnis(session)
    private val serververzeichnis = ServerDirectory(session)

    private val _state = MutableStateFlow(DomainsUi())
    val state: StateFlow<DomainsUi> = _state.asStateFlow()

    /**
     * Holds the retry countdown started after a search. It is cancelled by schliessen, suchen and
     * any new countdown.
     */
    private var countdownJob: Job? = null
    private var sucheJob: Job? = null
    /**
     * Incremented on every order list load. A response whose number is no longer current is
     * dropped.
     */
    private var bestellLadeNr = 0
    /**
     * Holds the offer validity timer. It is cancelled when going back from confirmation, closing,
     * fetching a new offer, or after a successful order.
     */
    private var angebotJob: Job? = null

    fun oeffnen() {
        // Opening only switches to search and clears the error. Results, customers and servers
        // from earlier use are kept.
        _state.value = _state.value.copy(aktiv = true, ansicht = DomainAnsicht.Suche, fehler = null)
    }

    fun schliessen() {
        // Both timers are stopped so nothing keeps updating the state or starts a search after the
        // mask is closed.
        countdownJob?.cancel()
        angebotJob?.cancel()
        _state.value = _state.value.copy(aktiv = false, ansicht = DomainAnsicht.Suche, countdown = 0)
    }

    fun zurueck() {
        val s = _state.value
        // Every view returns to search except confirmation, which returns to its options, and
        // search itself, which closes the mask.
        _state.value = when (s.ansicht) {
            is DomainAnsicht.Ergebnis, DomainAnsicht.Bestellungen ->
                s.copy(ansicht = DomainAnsicht.Suche, fehler = null)
            is DomainAnsicht.Optionen ->
                s.copy(ansicht = DomainAnsicht.Suche, fehler = null)
            is DomainAnsicht.Bestaetigung -> {
                // Zurück zu den Optionen der angebotenen Domain, sonst zur Suche.
                angebotJob?.cancel()
                // The options are rebuilt from the current result list. If a newer search no
                // longer contains the offered domain, the user lands on search instead.
                val treffer = s.ergebnisse.firstOrNull { it.domain == s.ansicht.angebot.domain }
                s.copy(
                    ansicht = if (treffer != null) DomainAnsicht.Optionen(treffer) else DomainAnsicht.Suche,
                    fehler = null,
                )
            }
            // schliessen writes the state itself. The return makes this branch of type Nothing, so
            // the assignment above never runs for it.
            DomainAnsicht.Suche -> {
                schliessen()
                return
            }
        }
    }

    fun nameSetzen(name: String) {
        _state.value = _state.value.copy(name = name)
    }

    fun endungUmschalten(tld: String) {
        val e = _state.value.endungen
        // Toggles the ending, so {"de","com"} with "de" gives {"com"}, and "de" again restores it.
        val neu = if (tld in e) e - tld else e + tld
        _state.value = _state.value.copy(endungen = neu)
    }

    fun suchen() {
        // Ein voller Domainname wird als genau der gefragt — ohne Endungen.
        val s = _state.value
        val name = s.name.trim()
        // laden is also set while the order list loads, so a search is refused during that time.
        if (name.isEmpty() || s.laden) return
        // A name containing a dot is asked as-is. "beispiel.de" sends no endings, while "beispiel"
        // with {"de"} sends ["de"].
        val endungen = if ('.' in name) emptyList() else s.endungen.toList()
        if (endungen.isEmpty() && '.' !in name) {
            _state.value = s.copy(fehler = "Mindestens eine Endung wählen.")
            return
        }
        // Cancelling the old countdown stops it from triggering a second search after this manual
        // one.
        countdownJob?.cancel()
        _state.value = s.copy(laden = true, countdown = 0, fehler = null)
        viewModelScope.launch {
            try {
                val erg = repo.suche(name, endungen)
                _state.value = _state.value.copy(ergebnisse = erg.ergebnisse, laden = false)
                // Server-Wartezeit abwarten und danach selbsttätig neu suchen.
                if (erg.retryAfter > 0) countdownStarten(erg.retryAfter)
            } catch (e: Exception) {
                // On failure the previous results stay visible next to the error text.
                _state.value = _state.value.copy(laden = false, fehler = e.message ?: "Suche fehlgeschlagen")
            }
        }
    }

    /** Zählt runter und sucht dann automatisch neu, sofern die Suche noch offen ist. */
    private fun countdownStarten(sekunden: Int) {
        countdownJob?.cancel()
        // For retryAfter 3, countdown shows 3, 2 and 1 a second apart, then 0.
        countdownJob = viewModelScope.launch {
            for (i in sekunden downTo 1) {
                _state.value = _state.value.copy(countdown = i)
                delay(1000)
            }
            _state.value = _state.value.copy(countdown = 0)
            // suchen cancels countdownJob, which is this finishing coroutine. The new search is
            // launched in viewModelScope, not inside this job, so it still runs.
            if (_state.value.aktiv && _state.value.ansicht == DomainAnsicht.Suche) suchen()
        }
    }

    fun optionenOeffnen(ergebnis: SuchErgebnis) {
        // Results that cannot be ordered never open the options.
        if (!ergebnis.bestellbar) return
        _state.value = _state.value.copy(ansicht = DomainAnsicht.Optionen(ergebnis), fehler = null)
        // Kunden nur laden, solange noch keine geladen sind.
        viewModelScope.launch {
            // The check runs inside the coroutine, so the list is fetched only while none is
            // loaded yet.
            if (_state.value.kunden.isEmpty()) {
                _state.value = _state.value.copy(kunden = kundenverzeichnis.kunden())
            }
            // Nur Server mit Webserver-Funktion; ein Fehler ergibt eine leere Liste.
            if (_state.value.server.isEmpty()) {
                val ws = runCatching {
                    serververzeichnis.servers()
                }.getOrDefault(emptyList()).filter { it.has("web_server") }
                _state.value = _state.value.copy(server = ws)
            }
        }
    }

    /** Holt ein Angebot; bestellt wird erst mit [bestellen]. */
    fun angebotHolen(ergebnis: SuchErgebnis, optionen: BestellOptionen) {
        // beschaeftigt blocks a second offer or order request while one is running.
        if (_state.value.beschaeftigt) return
        _state.value = _state.value.copy(beschaeftigt = true, fehler = null)
        viewModelScope.launch {
            try {
                val a = repo.angebot(ergebnis.domain, optionen)
                _state.value = _state.value.copy(ansicht = DomainAnsicht.Bestaetigung(a), beschaeftigt = false)
                // The timer starts only after the confirmation view is set, so angebotRest belongs
                // to the offer being shown.
                gueltigkeitZaehlen(a)
            } catch (e: Exception) {
                _state.value = _state.value.copy(beschaeftigt = false, fehler = e.message ?: "Kein Angebot")
            }
        }
    }

    /** Zählt die Restgültigkeit des Angebots ([Angebot.gueltigSekunden] abzüglich
     *  15 Sekunden Puffer) gegen elapsedRealtime herunter; nach Ablauf ist kein
     *  Bestellen mehr möglich, nur ein neues Anfordern. */
    private fun gueltigkeitZaehlen(a: Angebot) {
        angebotJob?.cancel()
        // With gueltigSekunden 300, the end lies 285 s ahead. With 10, it lies 0 s ahead and
        // ordering is blocked at once.
        val ende = SystemClock.elapsedRealtime() + (a.gueltigSekunden - 15).coerceAtLeast(0) * 1000L
        angebotJob = viewModelScope.launch {
            while (true) {
                // The remaining time is recomputed from elapsedRealtime instead of counting down,
                // so slow delays cause no drift, and time spent in deep sleep still counts.
                val rest = ((ende - SystemClock.elapsedRealtime()) / 1000).toInt().coerceAtLeast(0)
                _state.value = _state.value.copy(angebotRest = rest)
                if (rest == 0) break
                delay(1000)
            }
        }
    }

    /** Bestellt über das Token des Angebots.
     *
     *  Kommt keine Antwort vom Server (eine IOException, die keine ApiException ist),
     *  ist der Ausgang offen: das Angebot wird in ohneAntwort gemerkt, damit das
     *  Ergebnis mit [ergebnisAbfragen] abgefragt werden kann. */
    fun bestellen(a: Angebot) {
        // An expired offer (angebotRest 0) can no longer be ordered. Only a new offer helps.
        if (_state.value.beschaeftigt || _state.value.angebotRest <= 0) return
        _state.value = _state.value.copy(beschaeftigt = true, fehler = null, ohneAntwort = null)
        viewModelScope.launch {
            try {
                val erg = repo.bestellen(a.token)
                // A confirmed order needs no validity countdown any more.
                angebotJob?.cancel()
                _state.value = _state.value.copy(ansicht = DomainAnsicht.Ergebnis(erg, a.anzeige), beschaeftigt = false)
            } catch (e: IOException) {
                // ApiException is an IOException, so it is caught here. It means the server
                // answered with an error, and the order is settled rather than open.
                if (e is ApiException) {
                    _state.value = _state.value.copy(beschaeftigt = false, fehler = e.message)
                } else {
                    _state.value = _state.value.copy(
                        beschaeftigt = false,
                        ohneAntwort = a,
                        fehler = "Keine Antwort vom Server (${e.message}). Die Bestellung läuft dort möglicherweise " +
                            "weiter; \"Ergebnis abfragen\" bestellt nicht noch einmal.",
                    )
                }
            } catch (e: Exception) {
                // Placed after the IOException catch, so it only handles other failures, which
                // leave no open order.
                _state.value = _state.value.copy(beschaeftigt = false, fehler = e.message ?: "Bestellung fehlgeschlagen")
            }
        }
    }

    /** Fragt das Ergebnis einer Bestellung ohne Antwort mit demselben Token erneut ab. */
    fun ergebnisAbfragen() {
        // Works only after a no-answer failure. angebotRest is not checked, so querying still
        // works after the offer has expired.
        val a = _state.value.ohneAntwort ?: return
        if (_state.value.beschaeftigt) return
        _state.value = _state.value.copy(beschaeftigt = true, fehler = null)
        viewModelScope.launch {
            try {
                val erg = repo.bestellen(a.token)
                // ohneAntwort is cleared only on success. After a failed query it stays, so the
                // query can be repeated.
                _state.value = _state.value.copy(ansicht = DomainAnsicht.Ergebnis(erg, a.anzeige), beschaeftigt = false, ohneAntwort = null)
            } catch (e: Exception) {
                _state.value = _state.value.copy(beschaeftigt = false, fehler = e.message ?: "Abfrage fehlgeschlagen")
            }
        }
    }

    fun ergebnisWahlSetzen(wahl: ListenWahl) {
        _state.value = _state.value.copy(ergebnisWahl = wahl)
    }

    /** Zeigt einen Fehlertext in der Domain-Maske an. */
    fun fehlerZeigen(text: String) {
        _state.value = _state.value.copy(fehler = text)
    }

    fun bestellungenOeffnen() {
        _state.value = _state.value.copy(ansicht = DomainAnsicht.Bestellungen, fehler = null)
        // Entering the list always reloads it with the stored search, sort and filter.
        bestellungenLaden()
    }

    fun neuLaden() {
        // Options, confirmation and result have nothing to reload.
        when (_state.value.ansicht) {
            DomainAnsicht.Bestellungen -> bestellungenLaden()
            DomainAnsicht.Suche -> suchen()
            else -> {}
        }
    }

    /** Setzt Suche, Sortierung und Filter der Bestellliste in einem Zug. */
    fun bestellAuswahlSetzen(suche: String, sortierung: BestellSortierung, filter: BestellFilter) {
        val s = _state.value
        // An unchanged selection triggers neither a state change nor a load.
        if (suche == s.bestellSuche && sortierung == s.bestellSortierung && filter == s.bestellFilter) return
        _state.value = s.copy(bestellSuche = suche, bestellSortierung = sortierung, bestellFilter = filter)
        // Nur die Suche geändert: 400 ms entprellen. Sortierung/Filter laden sofort.
        sucheJob?.cancel()
        // The comparison is against the old state s, so any change of sort or filter loads at
        // once, even if the search text changed too.
        if (sortierung != s.bestellSortierung || filter != s.bestellFilter) {
            bestellungenLaden()
        } else {
            // Typing "ab" and then "abc" within 400 ms cancels the first job, so only one load
            // runs, with "abc".
            sucheJob = viewModelScope.launch { delay(400); bestellungenLaden() }
        }
    }

    private fun bestellungenLaden() {
        // The parameters are taken once, before the request, from the state already holding the
        // new selection.
        val s = _state.value
        val nr = ++bestellLadeNr
        _state.value = _state.value.copy(laden = true, fehler = null)
        viewModelScope.launch {
            try {
                val liste = repo.bestellungen(
                    suche = s.bestellSuche,
                    sortierung = s.bestellSortierung,
                    filter = s.bestellFilter,
                )
                // Nur die jüngste Anfrage darf die Ergebnisse setzen.
                if (nr != bestellLadeNr) return@launch
                // Only the newest load resets laden. A stale response leaves it set until the
                // newest one arrives.
                _state.value = _state.value.copy(bestellungen = liste, laden = false)
            } catch (e: Exception) {
                if (nr != bestellLadeNr) return@launch
                // A stale failure neither shows an error nor clears laden.
                _state.value = _state.value.copy(laden = false, fehler = e.message ?: "Bestellungen nicht geladen")
            }
        }
    }
}
