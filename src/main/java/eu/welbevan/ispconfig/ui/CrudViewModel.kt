package eu.welbevan.ispconfig.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.ispconfig.data.Aktion
import eu.welbevan.ispconfig.data.Aufruf
import eu.welbevan.ispconfig.data.Besitzersuche
import eu.welbevan.ispconfig.data.CrudRepository
import eu.welbevan.ispconfig.data.DNS_RECORD
import eu.welbevan.ispconfig.data.DNS_ZONE
import eu.welbevan.ispconfig.data.DnsRecordParams
import eu.welbevan.ispconfig.data.FieldType
import eu.welbevan.ispconfig.data.Kundenverzeichnis
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.MonitorRepository
import eu.welbevan.ispconfig.data.ObjectDef
import eu.welbevan.ispconfig.data.ServerDirectory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Steuert die CRUD-Bedienung. Die DNS-Zonen sind ein zweistufiger Zugriff:
 * Zonenliste, dann die Records der gewählten Zone.
 */
class CrudViewModel(app: Application) : AndroidViewModel(app) {

    private val session = MonitorRepository(app).sessionProvider()
    private val repo = CrudRepository(session)
    private val directory = ServerDirectory(session)
    private val kundenverzeichnis = Kundenverzeichnis(session)
    private val besitzersuche = Besitzersuche(session)
    private val _state = MutableStateFlow(CrudUiState())
    val state: StateFlow<CrudUiState> = _state.asStateFlow()

    /** Die zuletzt gesetzte Wahl je Objekt. */
    private val wahlen = mutableMapOf<String, ListenWahl>()

    /**
     * The group is cleared so a remembered choice never carries a group of one zone or list into a
     * newly opened one; with nothing remembered the defaults of ListenWahl apply.
     */
    private fun gemerkteWahl(def: ObjectDef): ListenWahl =
        wahlen[def.id]?.copy(gruppe = null) ?: ListenWahl()

    /** Merkt die Listenwahl für das geöffnete Objekt und übernimmt sie in den Zustand. */
    fun wahlSetzen(wahl: ListenWahl) {
        val def = _state.value.def ?: return
        wahlen[def.id] = wahl
        _state.value = _state.value.copy(wahl = wahl)
    }

    private val inZone: Boolean get() = _state.value.zone != null

    /** Öffnet eine beliebige CRUD-Ressource über ihre ObjectDef. */
    fun openObject(def: ObjectDef) {
        val cur = _state.value
        // The server and customer lists carry over, so the loaders below find them filled and skip
        // the fetch.
        _state.value = CrudUiState(
            def = def,
            loading = true,
            servers = cur.servers, // Server-Verzeichnis nach Moeglichkeit behalten
            kunden = cur.kunden,
            wahl = gemerkteWahl(def),
        )
        reload()
        // Felder, die eine Abfrage aufloesen muss, brauchen eine Liste anderer Objekte.
        loadServers()
        if (def.fields.any { it.type == FieldType.CLIENT }) loadKunden()
        loadLookups(def)
    }

    /** Alle Kunden - Auswahl fuer Objekte, die einem Kunden gehoeren. */
    private fun loadKunden() {
        // A non-empty list counts as loaded, so this fetches at most once until the list is
        // emptied again, for example after a customer is saved.
        if (_state.value.kunden.isNotEmpty()) return
        viewModelScope.launch {
            val kunden = kundenverzeichnis.kunden()
            if (kunden.isNotEmpty()) _state.value = _state.value.copy(kunden = kunden)
        }
    }

    /**
     * Baut fuer jedes LOOKUP-Feld die Auswahlliste aus der API-Methode,
     * die es beantwortet.
     */
    private fun loadLookups(def: ObjectDef) {
        val felder = def.fields.filter { it.type == FieldType.LOOKUP && it.lookup != null }
        if (felder.isEmpty()) return
        viewModelScope.launch {
            val geholt = felder.associate { it.key to repo.lookup(it.lookup!!) }
            // Nur uebernehmen, solange noch dasselbe Objekt geoeffnet ist.
            if (_state.value.def?.id == def.id) _state.value = _state.value.copy(lookups = geholt)
        }
    }

    /** Alle Server des Systems - Auswahl fuer Server-Felder. */
    private fun loadServers() {
        if (_state.value.servers.isNotEmpty()) return
        viewModelScope.launch {
            // Any failure yields an empty list, which is not stored, so the next openObject tries
            // again.
            val servers = try { directory.servers() } catch (_: Exception) { emptyList() }
            // Leeres Ergebnis nicht als "geladen" merken.
            if (servers.isNotEmpty()) _state.value = _state.value.copy(servers = servers)
        }
    }

    /** Öffnet den DNS-Bereich auf der Zonenliste. */
    fun openZones() = openObject(DNS_ZONE)

    /** Schließt eine geöffnete Ressource und zeigt die Bereichsliste. */
    fun reset() {
        val servers = _state.value.servers
        val kunden = _state.value.kunden
        // The directories survive closing a resource, so reopening one does not fetch them again.
        _state.value = CrudUiState(servers = servers, kunden = kunden)
    }

    /** Öffnet eine Zone und lädt ihre Records. */
    fun openZone(zone: Map<String, String>) {
        val servers = _state.value.servers
        val kunden = _state.value.kunden
        // Gemerkte Wahl ohne Sortierung mitnehmen.
        _state.value = CrudUiState(
            def = DNS_RECORD,
            loading = true,
            zone = zone,
            servers = servers,
            kunden = kunden,
            wahl = gemerkteWahl(DNS_RECORD).copy(sortierung = null),
        )
        // Unlike openObject, no servers, customers or lookups are loaded here; only the records of
        // the zone are fetched.
        reload()
    }

    /**
     * Leaving a zone reopens the zone list through openObject, which drops the zone and the rows
     * of the records.
     */
    fun leaveZone() = openZones()

    fun reload() {
        val current = _state.value
        val def = current.def ?: return
        // A late answer for an object or zone that is no longer open is dropped.
        val veraltet = { _state.value.def?.id != def.id || _state.value.zone != current.zone }
        viewModelScope.launch {
            // The coroutine builds on the state read at the call, so loading starts from that
            // snapshot with the old error cleared.
            _state.value = current.copy(loading = true, error = null)
            try {
                // So holt jede Ressource ihre Zeilen - die DNS-Records per Zone.
                val rows = current.zone?.let { repo.zoneRecords(it["id"] ?: "") }
                    ?: repo.list(def)
                if (veraltet()) return@launch
                _state.value = _state.value.copy(loading = false, records = rows)
            } catch (e: Exception) {
                if (veraltet()) return@launch
                _state.value = _state.value.copy(loading = false,
                    error = e.message ?: "Unbekannter Fehler")
            }
        }
    }

    fun startCreate() {
        // Creating and editing exclude each other; starting one clears the other and any old
        // message.
        _state.value = _state.value.copy(creating = true, editing = null, error = null, hinweis = null)
    }

    fun startEdit(record: Map<String, String>) {
        _state.value = _state.value.copy(editing = record, creating = false, error = null, hinweis = null)
    }

    fun closeForm() {
        _state.value = _state.value.copy(creating = false, editing = null, error = null)
    }

    /** Löst eine Aktion einer Zeile aus und lädt danach die Liste neu. */
    fun aktionAusfuehren(aktion: Aktion) {
        val current = _state.value
        val def = current.def ?: return
        // Actions need an open edit record with a non-empty primary key, and are ignored while a
        // save is running, so one tap cannot fire twice.
        val id = (current.editing ?: return)[def.primaryKey].orEmpty()
        if (id.isEmpty() || current.saving) return
        viewModelScope.launch {
            _state.value = current.copy(saving = true, error = null)
            try {
                repo.aktion(aktion, id)
                _state.value = _state.value.copy(saving = false, editing = null,
                    hinweis = "${aktion.label}: erledigt.")
                reload()
            } catch (e: Exception) {
                _state.value = _state.value.copy(saving = false,
                    error = e.message ?: "${aktion.label} fehlgeschlagen")
            }
        }
    }

    /**
     * Ob angelegt werden darf: DNS-Records nur in einer gewählten Zone,
     * andere Objekte nur mit einer Anlege-Methode.
     */
    fun canCreate(): Boolean {
        val def = _state.value.def ?: return false
        // Records can only be created inside a zone, because the zone supplies the parameters for
        // the new record.
        if (def.id == DNS_RECORD.id) return inZone // DNS: nur in einer gewaehlten Zone
        return def.addMethod.isNotBlank()
    }

    fun save(values: Map<String, String>) {
        val current = _state.value
        val def = current.def ?: return
        val editing = current.editing
        viewModelScope.launch {
            _state.value = current.copy(saving = true, error = null, hinweis = null)
            try {
                // Wem gehoert das Neue? null = unbekannt, 0 = Admin.
                val besitzer = if (editing != null) 0
                    else besitzersuche.fuer(def, values, current.zone)
                if (def.id == DNS_RECORD.id) {
                    // An unknown owner falls back to 0, the admin, and the hint below is shown.
                    saveDnsRecord(current, values, editing, besitzer ?: 0)
                } else if (editing != null) {
                    repo.update(def, editing[def.primaryKey].orEmpty(), values)
                } else {
                    repo.add(def, values, clientId = besitzer ?: 0)
                }
                // Neu angelegt, aber ohne ermittelten Besitzer: Hinweis anzeigen.
                val hinweis = if (editing == null && besitzer == null)
                    "Angelegt, aber dem Admin zugeordnet: der Kunde ließ sich nicht ermitteln (Recht \"Kunden (lesen)\" fehlt?)."
                else null
                // Nach dem Speichern eines Kunden das Kundenverzeichnis verwerfen.
                val kunden = when (def.aufruf) {
                    // Emptying the list here is what makes loadKunden fetch again, because it only
                    // loads while the list is empty.
                    Aufruf.KUNDE -> {
                        kundenverzeichnis.invalidate(); emptyList() }
                    else              -> _state.value.kunden
                }
                _state.value = _state.value.copy(saving = false, creating = false,
                    editing = null, hinweis = hinweis, kunden = kunden)
                // The reload runs after the form is closed, so the list shows the saved change.
                reload()
            } catch (e: Exception) {
                _state.value = _state.value.copy(saving = false,
                    error = e.message ?: "Speichern fehlgeschlagen")
            }
        }
    }

    private suspend fun saveDnsRecord(
        current: CrudUiState,
        values: Map<String, String>,
        editing: Map<String, String>?,
        clientId: Int,
    ) {
        if (editing != null) {
            // DNS records are addressed by their "id" field, not by def.primaryKey.
            val id = editing["id"].orEmpty()
            repo.updateDnsRecord(id,
                DnsRecordParams.forUpdate(values, editing, current.zone))
        } else {
            repo.addDnsRecord(DnsRecordParams.forCreate(values, current.zone), clientId)
        }
    }
}
