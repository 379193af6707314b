// Stand-in for the ISPConfig panel (not the panel itself): a small in-process HTTP server that
// answers the remote JSON API methods the app calls, from data kept in memory (PanelDaten).
// For tests and the local start only.
package eu.welbevan.ispconfig.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal typealias Methode = (JsonObject) -> JsonElement

internal fun zufallsId(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

/**
 * Stand-in for the ISPConfig panel with its plug-in: `POST <base>/remote/json.php?<method>`.
 *
 * [checksPer10s] is the registrar's allowance of domain checks per 10 seconds (below 1: no limit),
 * [quoteSeconds] the validity of a domain quote, [datenDatei] the seed file. Every [start] loads
 * the seed afresh.
 */
class PanelStandIn(
    private var checksPer10s: Int = 5,
    private val quoteSeconds: Int = 600,
    private val datenDatei: File = PanelDaten.datei(),
) {
    private val lock = Any()
    private var server: HttpServer? = null
    private var user = ""
    private var passwort = ""
    private val sessions = mutableSetOf<String>()
    private val methoden = mutableMapOf<String, Methode>()
    private val angehalten = ConcurrentHashMap<String, CountDownLatch>()
    private lateinit var d: PanelDaten

    /** Startet auf einem freien Port von 127.0.0.1 und liefert "http://127.0.0.1:<port>". */
    fun start(user: String, password: String, checksPer10s: Int = this.checksPer10s): String = synchronized(lock) {
        check(server == null) { "Der Panel-Stand-in läuft schon." }
        this.user = user
        this.passwort = password
        this.checksPer10s = checksPer10s
        d = PanelDaten.laden(datenDatei)
        sessions.clear()
        methoden.clear()
        methoden += ueberwachung() + PanelVerwaltung(d).methoden() + PanelAbrechnung(d).methoden() +
            PanelDomains(d, { this.checksPer10s }, quoteSeconds).methoden()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/remote/json.php") { ex -> ex.use(::beantworten) }
        // Jede Anfrage auf eigenem Thread, damit eine angehaltene die übrigen nicht aufhält.
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        "http://127.0.0.1:${s.address.port}"
    }

    fun stop(): Unit = synchronized(lock) {
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdown()
        server = null
    }

    // ---- Test-Haken ------------------------------------------------------------------------

    /** Setzt den Zustand eines überwachten Servers; "ok" löscht seine Probleme, sonst eines vom Typ [problemType]. */
    fun setServerSeverity(serverId: Int, state: String, problemType: String = "services"): Unit = synchronized(lock) {
        val s = ueberwacht(serverId.toString())
        s.state = state
        s.problems = if (state == "ok") emptyList() else listOf(problemType to state)
    }

    /** Ein Sicherheitsereignis von jetzt; liefert seine ID, größer als alle bisherigen. */
    fun addSecurityEvent(jail: String, ip: String, action: String = "banned", serverId: Int = 7): Long = synchronized(lock) {
        ueberwacht(serverId.toString())
        val id = d.ereignisse.maxOf { it.id } + 1
        d.ereignisse += Ereignis(id, serverId, LocalDateTime.now(), ip, jail, action)
        id
    }

    /** Beendet alle Sessions; der nächste Aufruf bekommt "The session does not exist or has expired.". */
    fun expireAllSessions(): Unit = synchronized(lock) { sessions.clear() }

    /** Hält die nächste Anfrage an [methode] an, bis der gelieferte Riegel geöffnet wird: eine späte Antwort. */
    fun anhalten(methode: String): CountDownLatch = CountDownLatch(1).also { angehalten[methode] = it }

    // ---- HTTP und Hülle --------------------------------------------------------------------

    private fun beantworten(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.sendResponseHeaders(405, -1)
        val methode = ex.requestURI.rawQuery.orEmpty().substringBefore('&')
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        angehalten.remove(methode)?.await(30, TimeUnit.SECONDS)
        val antwort = try {
            val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { fehler("Der Inhalt ist kein JSON-Objekt.") }
            val ergebnis = synchronized(lock) { aufrufen(methode, body) }
            buildJsonObject { put("code", "ok"); put("message", ""); put("response", ergebnis) }
        } catch (e: Exception) {
            val meldung = if (e is PanelFehler) e.message else "Fehler im Panel-Stand-in: $e"
            buildJsonObject { put("code", "remote_fault"); put("message", meldung); put("response", false) }
        }
        val bytes = antwort.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun aufrufen(methode: String, body: JsonObject): JsonElement {
        if (methode == "login") {
            if (body["username"].text() != user || body["password"].text() != passwort) {
                fehler("The login failed. Username or password wrong.")
            }
            return JsonPrimitive(zufallsId(16).also { sessions += it })
        }
        // Any open session may call every method here, whereas ISPConfig also checks that the
        // remote user holds the right for the function called.
        if (methode != "logout" && methode !in methoden) fehler("Unbekannte Methode: $methode")
        val sid = body["session_id"].text()
        // Sessions in this stub end only through logout or expireAllSessions, whereas ISPConfig
        // ends a remote session once its timeout has passed.
        if (sid !in sessions) fehler("The session does not exist or has expired.")
        if (methode == "logout") return JsonPrimitive(sessions.remove(sid))
        return methoden.getValue(methode)(body)
    }

    // ---- Überwachung (conmonitoring) -------------------------------------------------------

    private fun ueberwacht(id: String?) = d.ueberwacht.firstOrNull { "${it.serverId}" == id?.trim() } ?: fehler("Server $id wird nicht überwacht.")

    /** server_id 0 meint alle überwachten Server. */
    private fun auswahl(p: JsonObject): List<Ueberwacht> =
        p["server_id"].text()?.trim()?.takeIf { it != "0" && it.isNotEmpty() }?.let { listOf(ueberwacht(it)) } ?: d.ueberwacht

    private fun rang(state: String) = when (state) {
        "ok", "no_state" -> 0
        "warning" -> 2
        "critical", "error" -> 3
        else -> 1
    }

    private fun zustand(s: Ueberwacht) = buildJsonObject {
        val zuletzt = s.zuletzt()
        put("server_id", s.serverId)
        put("ispconfig_server_id", s.ispconfigServerId)
        put("hostname", s.hostname)
        put("enabled", 1)
        put("last_seen", zuletzt.text())
        put("last_seen_minutes", Duration.between(zuletzt, LocalDateTime.now()).toMinutes())
        put("agent_online", if (s.agentOnline) 1 else 0)
        put("state", s.state)
        put("problems", JsonArray(s.problems.map { (t, st) -> buildJsonObject { put("type", t); put("state", st) } }))
    }

    private fun ueberwachung(): Map<String, Methode> = mapOf(
        "conmonitoring_state_get" to { p ->
            val liste = auswahl(p)
            buildJsonObject {
                put("state", listOf("ok", "info", "warning", "critical")[liste.maxOfOrNull { rang(it.state) } ?: 0])
                put("server_count", liste.size)
                put("servers", JsonArray(liste.map(::zustand)))
            }
        },
        "conmonitoring_metrics_get" to { p ->
            val s = ueberwacht(p.pflicht("server_id"))
            val typ = p["metric_type"].text().orEmpty()
            val metriken = s.roh["metriken"]!!.jsonObject.filterKeys { typ.isEmpty() || it == typ }
            JsonArray(
                metriken.flatMap { (t, werte) ->
                    werte.jsonObject.map { (k, v) ->
                        buildJsonObject {
                            put("metric_type", t); put("metric_key", k); put("metric_value", v.text()); put("created_at", s.zuletzt().text())
                        }
                    }
                },
            )
        },
        "conmonitoring_metrics_history_get" to { p ->
            val s = ueberwacht(p.pflicht("server_id"))
            val reihe = s.roh["verlauf"]?.jsonObject?.get("${p.pflicht("metric_type")}.${p.pflicht("metric_key")}") as? JsonObject
            val werte = reihe?.get("werte").liste()
            val schritt = reihe?.get("intervall_minuten").text()?.toLong() ?: 60
            val ab = LocalDateTime.now().minusMinutes(p["minutes"].text()?.toLongOrNull() ?: 1440)
            val zeiten = werte.indices.map { s.zuletzt().minusMinutes(schritt * (werte.size - 1 - it)) }
            JsonArray(
                werte.indices.filter { zeiten[it] >= ab }
                    .map { buildJsonObject { put("created_at", zeiten[it].text()); put("metric_value", werte[it].text()) } },
            )
        },
        "conmonitoring_security_events_get" to { p ->
            val ids = auswahl(p).map { it.serverId }
            val ab = LocalDateTime.now().minusMinutes(p["minutes"].text()?.toLongOrNull() ?: 1440)
            JsonArray(
                d.ereignisse.filter { it.serverId in ids && it.zeit >= ab }.sortedByDescending { it.id }
                    .take(p["limit"].text()?.toIntOrNull() ?: 200)
                    .map { e ->
                        buildJsonObject {
                            put("id", "${e.id}"); put("server_id", "${e.serverId}"); put("hostname", ueberwacht("${e.serverId}").hostname)
                            put("created_at", e.zeit.text()); put("source_ip", e.ip); put("jail", e.jail); put("action", e.action)
                        }
                    },
            )
        },
        "conmonitoring_wp_issues_get" to { p ->
            val ids = auswahl(p).map { "${it.serverId}" }
            val alle = p["include_resolved"].text() == "1"
            JsonArray(
                d.wordpress.filter { it["server_id"] in ids && (alle || it["resolved"] != "y") }.sortedByDescending { it["created_at"] }
                    .take(p["limit"].text()?.toIntOrNull() ?: 100).map { it.alsJson() },
            )
        },
        "conmonitoring_ispconfig_monitor_get" to { p ->
            val id = p.pflicht("ispconfig_server_id")
            d.serverDaten(id) ?: fehler("ISPConfig-Server $id gibt es nicht.")
            val typ = p.pflicht("type")
            val eintrag = d.ueberwacht.firstOrNull { "${it.ispconfigServerId}" == id }?.roh?.get("monitor")?.jsonObject?.get(typ) as? JsonObject
            if (eintrag == null) {
                JsonNull
            } else {
                buildJsonObject {
                    put("server_id", id.toInt())
                    put("type", typ)
                    put("created", d.start.minusMinutes(eintrag["minuten"].text()!!.toLong()).atZone(ZoneId.systemDefault()).toEpochSecond())
                    put("state", eintrag["state"].text())
                    put("data", eintrag["data"] ?: JsonNull)
                }
            }
        },
        "conmonitoring_server_list_get" to { JsonArray(d.server) },
        "conmonitoring_web_php_versions_get" to { JsonArray(d.phpVersionen.alle().map { it.alsJson() }) },
    )
}
