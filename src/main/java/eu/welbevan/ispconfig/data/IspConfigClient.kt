/*
 * Wraps a JSON remote API reached at baseUrl/remote/json.php and keeps one login session for it.
 * call takes the stored session id under a mutex, logging in first if there is none, then posts
 * the method with the id added. If the error text shows an expired or missing session, it logs in
 * once more and retries. post runs each request on the IO dispatcher, turns redirects, non-2xx
 * status, non-JSON bodies and error envelope codes into ApiException, and returns the "response"
 * element. The companion turns panel error texts into user messages and maps method names to
 * permission box labels.
 */
package eu.welbevan.ispconfig.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class IspConfigClient(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
) {
    /**
     * ignoreUnknownKeys lets the envelope decode from a root that also carries "response" and
     * other fields; isLenient also accepts non-strict JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Redirects are not followed, so a 3xx reaches post as a response and is rejected there rather
     * than the request being resent to another address.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Read and written only while sessionLock is held; null means the next call must log in.
     */
    private var sessionId: String? = null
    private val sessionLock = Mutex()

    /** Einige Methoden brauchen laenger; sie bekommen eine verlaengerte Lesezeit. */
    private fun clientFuer(method: String): OkHttpClient {
        // "domain_order" gets a client copy with a 180 s read timeout, and "domain_quote" and
        // "domain_search" get 60 s. Every other method gets the shared client with its 30 s.
        val sekunden = when (method) {
            "domain_order" -> 180L
            "domain_quote", "domain_search" -> 60L
            else -> return http
        }
        return http.newBuilder().readTimeout(sekunden, TimeUnit.SECONDS).build()
    }

    suspend fun reset() = logout()

    /** Aktive Session beenden und vergessen (Abmelden); danach ist ein Login noetig. */
    suspend fun logout() {
        // The id is taken and cleared in one locked step, so a concurrent call logs in fresh. With
        // no stored id the method returns without any request.
        val id = sessionLock.withLock {
            val current = sessionId
            sessionId = null
            current
        } ?: return
        // Failures are swallowed because the local id is already gone either way.
        try {
            post("logout", JsonObject(mapOf("session_id" to JsonPrimitive(id))))
        } catch (_: Exception) {
            // Fehler ignorieren.
        }
    }

    /**
     * Always performs a fresh login and replaces any stored id.
     */
    suspend fun login(): String = sessionLock.withLock { loginLocked() }

    /** Muss unter sessionLock aufgerufen werden. */
    private suspend fun loginLocked(): String {
        val params = JsonObject(
            mapOf(
                "username" to JsonPrimitive(username),
                "password" to JsonPrimitive(password),
            )
        )
        val resp = post("login", params)
        // A missing, JSON null or blank response raises ApiException, and sessionId stays
        // unchanged.
        val sid = resp?.jsonPrimitive?.contentOrNullSafe()
            ?: throw ApiException("Login lieferte keine Session-ID.")
        sessionId = sid
        return sid
    }

    /** Fuehrt einen authentifizierten API-Aufruf aus. Bei ungueltiger Session wird genau
     *  einmal neu angemeldet und wiederholt. Gibt das rohe 'response'-Element zurueck. */
    suspend fun call(method: String, params: Map<String, JsonElement> = emptyMap()): JsonElement? {
        // Logging in while holding the lock makes concurrent first callers wait for a single login
        // instead of each logging in.
        val sid = sessionLock.withLock { sessionId ?: loginLocked() }
        return try {
            post(method, params.withSession(sid))
        } catch (e: ApiException) {
            // Only errors whose text reads as an expired or unknown session are retried; all
            // others propagate unchanged.
            if (!isSessionExpired(e)) throw e
            // The retry happens once, and a second session error propagates to the caller.
            val newSid = sessionLock.withLock { loginLocked() }
            post(method, params.withSession(newSid))
        }
    }

    /**
     * Map plus pair overwrites any "session_id" already present in params.
     */
    private fun Map<String, JsonElement>.withSession(sid: String): JsonObject =
        JsonObject(this + ("session_id" to JsonPrimitive(sid)))

    private suspend fun post(method: String, params: JsonObject): JsonElement? =
        withContext(Dispatchers.IO) {
            // The method name is the whole query string, so "client_get" posts to
            // baseUrl/remote/json.php?client_get.
            val url = "$baseUrl/remote/json.php?$method"
            val body = params.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder().url(url).post(body).build()
            // Lange API-Aufrufe (z.B. die Domain-Bestellung) bekommen eine verlaengerte Lesezeit.
            clientFuer(method).newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Checked before isSuccessful so a 3xx gets its own message instead of the generic
                // HTTP one.
                if (resp.isRedirect) {
                    throw ApiException("Umleitung bei $method abgelehnt (HTTP ${resp.code}). Stimmt die Adresse?")
                }
                if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}$method")
                val root = try {
                    json.parseToJsonElement(text).jsonObject
                } catch (_: Exception) {
                    throw ApiException("Unlesbare Antwort auf $method (kein JSON).")
                }
                val envelope = json.decodeFromJsonElement(Envelope.serializer(), root)
                // An empty code counts as success like "ok".
                if (envelope.code != "ok" && envelope.code != "") {
                    // A blank message falls back to the code itself.
                    val msg = envelope.message.ifBlank { envelope.code }
                    throw ApiException(userMessage(msg, method))
                }
                // An absent "response" key and an explicit JSON null both become null.
                root["response"].let { if (it == null || it is JsonNull) null else it }
            }
        }

    /**
     * Blank content is also treated as no value.
     */
    private fun JsonPrimitive.contentOrNullSafe(): String? =
        if (this is JsonNull) null else content.ifBlank { null }

    private fun isSessionExpired(e: ApiException): Boolean {
        val m = e.message?.lowercase() ?: return false
        // "Session expired" and "session does not exist" match case-insensitively, while "invalid
        // session" does not and is not retried.
        return "session" in m && ("expired" in m || "does not exist" in m)
    }

    companion object {
        /** Erkennt SQL-Fragmente in Fehlermeldungen des Panels. */
        private val SQL_FRAGMENT = Regex(
            "\\b(INSERT\\s+INTO|UPDATE\\s+\\S+\\s+SET|SELECT\\s.+\\sFROM|DELETE\\s+FROM)\\b",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )

        /**
         * Macht aus einer Fehlermeldung des Panels einen Text fuer den Nutzer:
         * SQL-Fragmente werden durch einen Hinweis aufs Panel-Log ersetzt,
         * fehlende Rechte nennen das passende Kaestchen.
         */
        fun userMessage(raw: String, method: String = ""): String {
            when {
                // The SQL check comes first, so a permission error that contains SQL still gets
                // the database text.
                SQL_FRAGMENT.containsMatchIn(raw) ->
                    return "Datenbankfehler auf dem Server. Details stehen im Panel-Log."
                method.isNotEmpty() &&
                    raw.contains("do not have the permissions", ignoreCase = true) -> {
                    // For an unknown method, wo is empty and the message ends after the method
                    // name.
                    val box = rechtekaestchen(method)
                    val wo = box?.let {
                        "Im Panel unter System > Remote User das Kästchen \"conMonitoring-App: $it\" setzen; " +
                            "es gilt ab der nächsten Sitzung."
                    } ?: ""
                    return "Keine Berechtigung für $method. $wo"
                }
            }
            // Nur die erste Zeile, hoechstens 200 Zeichen.
            return raw.lineSequence().firstOrNull().orEmpty().trim().take(200)
        }

        /**
         * Name des Kaestchens im Panel, das die Methode freischaltet; null, wenn unbekannt.
         */
        fun rechtekaestchen(method: String): String? = when {
            // Exact names are checked before prefixes, and the broad "conmonitoring_" prefix comes
            // last. So "conmonitoring_web_x" yields the website box and
            // "conmonitoring_server_list_get" yields the server list box.
            method in setOf(
                "conmonitoring_client_add", "conmonitoring_client_update",
                "client_templates_get_all") ->
                "Kunden (anlegen, bearbeiten, ohne Löschen)"
            method in setOf("client_get", "client_get_id") -> "Kunden (lesen)"
            method == "conmonitoring_server_list_get" -> "Serverliste"
            method.startsWith("conmonitoring_web_") -> "Websites (ohne Löschen)"
            method.startsWith("billing_") -> "Rechnungen (ohne Löschen)"
            method == "domain_search" || method == "domain_order_get" -> "Domains (suchen, Bestellungen ansehen)"
            // Das ist das kostenpflichtige Kaestchen.
            method == "domain_quote" || method == "domain_order" -> "Domains bestellen (kostet Geld)"
            method.startsWith("mail_") -> "E-Mail (ohne Löschen)"
            method.startsWith("dns_") -> "DNS (ohne Löschen)"
            method.startsWith("conmonitoring_") -> "Überwachung (nur lesen)"
            else -> null
        }

        /** Entfernt umgebenden Leerraum und abschliessende Schraegstriche und ergaenzt ein fehlendes Schema (https://). */
        fun normalizeBaseUrl(input: String): String {
            // Input that is empty or only whitespace returns "".
            var url = input.trim()
            if (url.isEmpty()) return ""
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }
            return url.trimEnd('/')
        }
    }
}
