/*
 * Holds the screen state of the monitoring app as four StateFlows: the fleet overview, one
 * server's detail, the list selection and a setup busy flag. All of them are filled from one
 * MonitorRepository. refresh reloads the fleet, openServer loads a server's metrics, history,
 * events and optional ISPConfig and WordPress data, and closeServer empties the detail.
 * saveAndVerify writes the credentials into the shared settings and checks them. On success it
 * schedules the MonitorWorker and refreshes; on failure it restores the old credentials. The
 * worker is also scheduled at construction once a host is configured, and again whenever the poll
 * interval changes.
 */
package eu.welbevan.ispconfig.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.MonitorRepository
import eu.welbevan.ispconfig.data.SecureStore
import eu.welbevan.ispconfig.data.ServerState
import eu.welbevan.ispconfig.work.MonitorWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Hält den Ansichtszustand.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One repository serves the lock, the settings and every load below; repo.invalidate() follows
     * each credential write in saveAndVerify.
     */
    internal val repo = MonitorRepository(app)

    /**
     * A getter rather than a stored copy, so each access returns whatever repo.settings currently
     * is.
     */
    val settings: SecureStore get() = repo.settings

    /** App-Sperre (Biometrie) – greift erst nach dem Einrichten eines Hosts. */
    val lock = AppLock(
        required = { repo.settings.isConfigured && repo.settings.requireBiometric },
    )

    // Flotten-Übersicht
    private val _fleet = MutableStateFlow(FleetUiState())
    /**
     * Each public flow is a read-only view; only this class writes the private MutableStateFlow
     * behind it.
     */
    val fleet: StateFlow<FleetUiState> = _fleet.asStateFlow()

    // Server-Detail
    private val _detail = MutableStateFlow(DetailUiState())
    val detail: StateFlow<DetailUiState> = _detail.asStateFlow()

    // Auswahl der angezeigten Listen
    private val _serverWahl = MutableStateFlow(ListenWahl())
    val serverWahl: StateFlow<ListenWahl> = _serverWahl.asStateFlow()

    // Einrichtung
    private val _setupBusy = MutableStateFlow(false)
    val setupBusy: StateFlow<Boolean> = _setupBusy.asStateFlow()

    init {
        // Hintergrund-Überwachung anstoßen, sobald eingerichtet ist.
        if (repo.settings.isConfigured) {
            // Uses the stored pollMinutes; updatePollInterval reschedules later with a new value.
            MonitorWorker.schedule(app, repo.settings.pollMinutes)
        }
    }

    fun serverWahlSetzen(wahl: ListenWahl) {
        _serverWahl.value = wahl
    }

    /** Lädt den Flotten-Stand neu, bei Fehler: Fehlermeldung. */
    fun refresh() {
        // When no host is configured, fleet keeps its current value untouched, including any
        // earlier error.
        if (!repo.settings.isConfigured) return
        viewModelScope.launch {
            // copy keeps the previous server list visible while loading; both outcomes below
            // replace the whole state, which also clears loading.
            _fleet.value = _fleet.value.copy(loading = true, error = null)
            try {
                _fleet.value = FleetUiState(fleet = repo.fleetState())
            } catch (e: Exception) {
                _fleet.value = FleetUiState(error = e.message ?: "Unbekannter Fehler")
            }
        }
    }

    /** Öffnet die Detailansicht für einen Server. */
    fun openServer(server: ServerState) {
        // The old detail is replaced at once, so nothing from a previously opened server remains
        // while this one loads.
        _detail.value = DetailUiState(server = server, loading = true)
        viewModelScope.launch {
            try {
                // These four required loads run one after another; an exception from any of them
                // skips the optional queries and ends in the catch, which keeps only server and
                // error.
                val metrics = repo.metrics(server.serverId)
                val load1 = repo.history(server.serverId, "system", "load_1")
                val ram = repo.history(server.serverId, "system", "ram_used_percent")
                // 24 * 60 = 1440 minutes, i.e. the last 24 hours of security events, at most 50.
                val events = repo.securityEvents(server.serverId, minutes = 24 * 60, limit = 50)
                // Diese Abfragen sind optional – ein Fehler liefert null.
                val disk = optional { repo.ispconfigMonitor(server.ispconfigServerId, "disk_usage") }
                val svc = optional { repo.ispconfigMonitor(server.ispconfigServerId, "services") }
                val upd = optional { repo.ispconfigMonitor(server.ispconfigServerId, "system_update") }
                // A failing WordPress query becomes an empty list in the state, while the other
                // optional results stay null.
                val wp = optional { repo.wpIssues(server.serverId, limit = 100) }
                // A late answer for a server that was closed or left meanwhile is dropped.
                if (_detail.value.server != server) return@launch
                _detail.value = DetailUiState(
                    server = server,
                    metrics = metrics,
                    load1 = load1,
                    ram = ram,
                    events = events,
                    disk = disk,
                    services = svc,
                    updates = upd,
                    wpIssues = wp ?: emptyList(),
                )
            } catch (e: Exception) {
                // Same check as on success, so an error from a server that was left meanwhile is
                // not shown either.
                if (_detail.value.server != server) return@launch
                _detail.value = DetailUiState(
                    server = server,
                    error = e.message ?: "Unbekannter Fehler",
                )
            }
        }
    }

    /**
     * The default state no longer holds the server, so a still-running openServer discards its
     * late result.
     */
    fun closeServer() {
        _detail.value = DetailUiState()
    }

    // Einrichtung: Zugangsdaten speichern, prüfen und Hintergrund-Job starten.
    fun saveAndVerify(
        baseUrl: String,
        username: String,
        password: String,
        onResult: (Result<Int>) -> Unit,
    ) {
        viewModelScope.launch {
            // Set inside the coroutine and cleared in finally, so both the success and the failure
            // path reset it.
            _setupBusy.value = true
            val s = repo.settings
            // Snapshot taken before overwriting, so the catch can put back exactly what was
            // stored.
            val previous = Triple(s.baseUrl, s.username, s.password)
            s.baseUrl = baseUrl
            s.username = username
            s.password = password
            repo.invalidate()
            try {
                // onResult reports success only after both verifyAccess and the scheduling
                // returned without throwing.
                val state = repo.verifyAccess()
                MonitorWorker.schedule(getApplication(), s.pollMinutes)
                onResult(Result.success(state.serverCount))
                // refresh launches its own coroutine and reads the settings just saved.
                refresh()
            } catch (e: Exception) {
                // Zugangsdaten verwerfen, alten Zustand wiederherstellen.
                s.baseUrl = previous.first
                s.username = previous.second
                s.password = previous.third
                repo.invalidate()
                onResult(Result.failure(e))
            } finally {
                _setupBusy.value = false
            }
        }
    }

    /**
     * Turns any Exception from block into null; used only for the four optional queries in
     * openServer.
     */
    private suspend fun <T> optional(block: suspend () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

    /**
     * Stores and reschedules even when no host is configured, unlike the init block.
     */
    fun updatePollInterval(minutes: Int) {
        repo.settings.pollMinutes = minutes
        MonitorWorker.schedule(getApplication(), minutes)
    }
}
