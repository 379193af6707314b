/*
 * MonitorRepository reads con.monitor data through one cached IspConfigClient built from the URL
 * and credentials held in SecureStore. Each read gets that client through client(), sends a fixed
 * parameter map and decodes the JSON answer with a Json that ignores unknown keys and accepts
 * lenient input. List reads turn a missing answer or a decode failure into an empty list,
 * fleetState throws on a missing answer, and ispconfigMonitor returns null instead. invalidate
 * makes the next call build a fresh client.
 */
package eu.welbevan.ispconfig.data

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Read-only access to the con.monitor plugin's own `conmonitoring_*_get` RPCs.
 */
class MonitorRepository(context: Context) {
    private val store = SecureStore(context.applicationContext)
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private var client: IspConfigClient? = null
    private var clientKey: String = ""

    val settings: SecureStore get() = store

    private fun client(): IspConfigClient {
        // The key joins URL, username and password hash code, so editing any of them in the store
        // makes the next call build a new client instead of reusing a session for old credentials.
        val key = "${store.baseUrl}|${store.username}|${store.password.hashCode()}"
        val current = client
        if (current == null || key != clientKey) {
            client = IspConfigClient(store.baseUrl, store.username, store.password).also { clientKey = key }
        }
        return client!!
    }

    /** A [SessionProvider] view of this repository. */
    fun sessionProvider(): SessionProvider = object : SessionProvider {
        // A null answer becomes JsonNull, so SessionProvider callers always get a non-null
        // element.
        override suspend fun call(method: String, params: Map<String, JsonElement>) = client().call(method, params) ?: JsonNull
    }

    /** Drop the cached session. */
    fun invalidate() { client = null; clientKey = "" }

    /**
     * Only logs out an existing client; the cached client and its key stay set, so a later call
     * reuses that same client object.
     */
    suspend fun close() { client?.logout() }

    // ---- con.monitor RPCs ----

    /** Fleet dashboard state. */
    suspend fun fleetState(): FleetState {
        // Unlike the list reads, an empty answer throws here, which lets verifyAccess report it as
        // a failed check.
        val element = client().call(
            "conmonitoring_state_get",
            mapOf("server_id" to JsonPrimitive(0)),
        ) ?: throw ApiException("Leere Antwort auf conmonitoring_state_get")
        return json.decodeFromJsonElement(FleetState.serializer(), element)
    }

    /**
     * Live measurements for one server, optionally filtered by metric type
     * (type "" by default).
     */
    suspend fun metrics(serverId: Int, type: String = ""): List<Metric> {
        // With the default, an empty metric_type string is still sent as a parameter rather than
        // left out.
        val element = client().call(
            "conmonitoring_metrics_get",
            mapOf("server_id" to JsonPrimitive(serverId), "metric_type" to JsonPrimitive(type)),
        ) ?: return emptyList()
        return decodeList(element, Metric.serializer())
    }

    /** Time-series for one metric. */
    suspend fun history(
        serverId: Int,
        type: String,
        key: String,
        minutes: Int = 1440,
    ): List<HistoryPoint> {
        // The default of 1440 minutes asks for 24 hours of points.
        val element = client().call(
            "conmonitoring_metrics_history_get",
            mapOf(
                "server_id" to JsonPrimitive(serverId),
                "metric_type" to JsonPrimitive(type),
                "metric_key" to JsonPrimitive(key),
                "minutes" to JsonPrimitive(minutes),
            ),
        ) ?: return emptyList()
        return decodeList(element, HistoryPoint.serializer())
    }

    /** Security event feed. */
    suspend fun securityEvents(
        serverId: Int = 0,
        minutes: Int = 1440,
        limit: Int = 200,
    ): List<SecurityEvent> {
        val element = client().call(
            "conmonitoring_security_events_get",
            mapOf(
                "server_id" to JsonPrimitive(serverId),
                "minutes" to JsonPrimitive(minutes),
                "limit" to JsonPrimitive(limit),
            ),
        ) ?: return emptyList()
        return decodeList(element, SecurityEvent.serializer())
    }

    /** Unresolved WordPress findings. */
    suspend fun wpIssues(serverId: Int = 0, limit: Int = 100): List<WpIssue> {
        // include_resolved is fixed at 0, so callers cannot ask for resolved findings through this
        // method.
        val element = client().call(
            "conmonitoring_wp_issues_get",
            mapOf(
                "server_id" to JsonPrimitive(serverId),
                "limit" to JsonPrimitive(limit),
                "include_resolved" to JsonPrimitive(0),
            ),
        ) ?: return emptyList()
        return decodeList(element, WpIssue.serializer())
    }

    /**
     * Monitor details for one check of an ISPConfig server. Returns null for an
     * invalid server id, an empty or non-object answer, or an answer that can't
     * be decoded.
     */
    suspend fun ispconfigMonitor(ispconfigServerId: Int, type: String): MonitorDetail? {
        // Ids below 1 return null before any RPC is made.
        if (ispconfigServerId < 1) return null
        val element = client().call(
            "conmonitoring_ispconfig_monitor_get",
            mapOf(
                "ispconfig_server_id" to JsonPrimitive(ispconfigServerId),
                "type" to JsonPrimitive(type),
            ),
        ) ?: return null
        // Arrays and primitives are rejected here, so only a JSON object reaches the decoder.
        if (element !is JsonObject) return null
        return try {
            json.decodeFromJsonElement(MonitorDetail.serializer(), element)
        } catch (_: Exception) {
            null
        }
    }

    /** Checks the credentials by fetching the fleet state. */
    suspend fun verifyAccess(): FleetState = fleetState()

    /**
     * Any exception, including an answer that is an object instead of an array, yields an empty
     * list, so callers cannot tell a failed decode from a server with no data.
     */
    private fun <T> decodeList(element: JsonElement, serializer: KSerializer<T>): List<T> =
        try {
            json.decodeFromJsonElement(ListSerializer(serializer), element)
        } catch (_: Exception) {
            emptyList()
        }
}
