/*
 * Maps generic list, get, add, update, action and lookup calls onto remote method calls made
 * through the session, and turns their JSON results into string-keyed records. Each ObjectDef
 * supplies method names, fixed parameters, fields and one of two call shapes (Aufruf), which
 * decide whether the id travels as client_id or primary_id and whether a client_id goes along with
 * params. Every read passes through asRecords and asRecord, which keep only object entries,
 * flatten values to their primitive content and drop SECRET_KEYS. DNS records take their method
 * from dnsMethod by record type and always send update_serial.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Generisches CRUD für jede [ObjectDef].
 */
class CrudRepository(private val session: SessionProvider) {

    /**
     * Liste der Einträge. Ohne Parameter wird `-1` als Filter übergeben, sonst ein Objekt aus festen
     * Parametern und Filter, bei gesetztem Filter samt `#LIMIT#`.
     */
    suspend fun list(
        def: ObjectDef,
        filter: Map<String, String> = emptyMap(),
        limit: Int = 200,
    ): List<Map<String, String>> {
        // On a duplicate key the filter entry wins over the fixed parameter, because the
        // right-hand map of plus overrides.
        val params = def.fixedParams + filter
        val filterArg: JsonElement = when {
            // Only when there are neither fixed parameters nor filter entries is the bare number
            // -1 sent.
            params.isEmpty() -> JsonPrimitive(-1)
            else -> buildJsonObject {
                params.forEach { (k, v) -> put(k, v) }
                // Fixed parameters alone send no limit. Example: fixedParams {type=a} with filter
                // {x=1} and limit 200 gives {"type":"a","x":"1","#LIMIT#":"200"}, while an empty
                // filter gives just {"type":"a"}.
                if (filter.isNotEmpty()) put("#LIMIT#", limit.toString())
            }
        }
        // The key is client_id for KUNDE objects and primary_id otherwise; a null result yields an
        // empty list.
        val ergebnis = session.call(def.getMethod, mapOf(idParam(def) to filterArg))
            ?: return emptyList()
        return asRecords(ergebnis)
    }

    suspend fun get(def: ObjectDef, id: String): Map<String, String>? {
        val ergebnis = session.call(def.getMethod, mapOf(idParam(def) to JsonPrimitive(id)))
            ?: return null
        // Objekt = ein Eintrag, sonst der erste Eintrag der Liste.
        return (ergebnis as? JsonObject)?.let(::asRecord) ?: asRecords(ergebnis).firstOrNull()
    }

    /** Legt an und liefert die Server-ID des Neuen. */
    suspend fun add(
        def: ObjectDef,
        values: Map<String, String>,
        clientId: Int = 0,
    ): String {
        val ergebnis = session.call(def.addMethod, addParams(def, values, clientId))
        // Any null or non-primitive result yields an empty string instead of an id.
        return (ergebnis as? JsonPrimitive)?.content.orEmpty()
    }

    suspend fun update(def: ObjectDef, id: String, values: Map<String, String>) {
        // The call's result is discarded.
        session.call(def.updateMethod, updateParams(def, id, values))
    }

    suspend fun aktion(aktion: Aktion, id: String): JsonElement? =
        session.call(aktion.method, mapOf(aktion.idParam to JsonPrimitive(id)))

    suspend fun lookup(lookup: Lookup): List<Auswahlwert> {
        // Fehler beim Nachschlagen ergeben eine leere Liste statt eines Abbruchs.
        return try {
            val parameter = lookup.params.mapValues { (_, wert) ->
                val zahl = wert.toLongOrNull()
                if (zahl != null) JsonPrimitive(zahl) else JsonPrimitive(wert)
            }
            val ergebnis = session.call(lookup.method, parameter)
            // A null result is treated as an empty array.
            val geladen = asRecords(ergebnis ?: JsonArray(emptyList()))
                .filter { eintrag -> lookup.filter.all { (k, v) -> eintrag[k] == v } }
                .mapNotNull { eintrag ->
                    val wert = eintrag[lookup.keyField] ?: return@mapNotNull null
                    // Entries lacking keyField were dropped just above; a missing label falls back
                    // to the key value.
                    val anzeige = eintrag[lookup.labelField] ?: wert
                    // Group is null only when the lookup has no gruppeFeld; a missing field in the
                    // entry gives "".
                    val gruppe = lookup.gruppeFeld?.let { eintrag[it].orEmpty() }
                    Auswahlwert(wert, anzeige, gruppe)
                }
            // Fixed extra choices come before the loaded ones.
            lookup.zusaetzlich.map { (wert, anzeige) -> Auswahlwert(wert, anzeige) } + geladen
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun idParam(def: ObjectDef): String =
        if (def.aufruf == Aufruf.KUNDE) "client_id" else "primary_id"

    /**
     * Kundenfelder werden nicht mitgeschrieben.
     */
    private fun ohneKundenfelder(def: ObjectDef, values: Map<String, String>): Map<String, String> {
        // CLIENT-type fields are stripped in both add and update parameters.
        val kundenfelder = def.fields
            .filter { it.type == FieldType.CLIENT }
            .map { it.key }
            .toSet()
        return values.filterKeys { it !in kundenfelder }
    }

    // ── DNS: jeder Eintragstyp hat seine eigenen Dienste (`dns_*_add/update`) ──

    /** Alle Einträge einer Zone. */
    suspend fun zoneRecords(zoneId: String): List<Map<String, String>> {
        val ergebnis = session.call("dns_rr_get_all_by_zone", mapOf("zone_id" to JsonPrimitive(zoneId)))
            ?: return emptyList()
        return asRecords(ergebnis)
    }

    suspend fun addDnsRecord(values: Map<String, String>, clientId: Int = 0): String {
        val method = dnsMethod(values["type"].orEmpty(), "add")
        // update_serial is appended after the shape-specific parameters, so it sits next to
        // client_id and params.
        val params = addParams(DNS_RECORD, values, clientId) + ("update_serial" to JsonPrimitive(true))
        return (session.call(method, params) as? JsonPrimitive)?.content.orEmpty()
    }

    suspend fun updateDnsRecord(id: String, values: Map<String, String>) {
        val method = dnsMethod(values["type"].orEmpty(), "update")
        session.call(method, updateParams(DNS_RECORD, id, values) + ("update_serial" to JsonPrimitive(true)))
    }

    // ── Parameteraufbau: die zwei Aufrufformen ──

    private fun addParams(def: ObjectDef, values: Map<String, String>, clientId: Int): Map<String, JsonElement> {
        // fixedParams are added after the values, so they override user values with the same key.
        val params = toJsonObject(ohneKundenfelder(def, values) + def.fixedParams)
        return when (def.aufruf) {
            // STANDARD sends the caller's clientId, 0 by default; KUNDE sends only params.
            Aufruf.STANDARD -> mapOf("client_id" to JsonPrimitive(clientId), "params" to params)
            Aufruf.KUNDE -> mapOf("params" to params)
        }
    }

    private fun updateParams(def: ObjectDef, id: String, values: Map<String, String>): Map<String, JsonElement> {
        // Unlike add, fixed parameters are not merged in here.
        val params = toJsonObject(ohneKundenfelder(def, values))
        return when (def.aufruf) {
            Aufruf.STANDARD -> mapOf(
                "client_id" to JsonPrimitive(0),
                "primary_id" to JsonPrimitive(id),
                "params" to params,
            )
            Aufruf.KUNDE -> mapOf(
                "client_id" to JsonPrimitive(id),
                "params" to params,
            )
        }
    }

    private fun toJsonObject(map: Map<String, String>): JsonObject =
        buildJsonObject { map.forEach { (k, v) -> put(k, v) } }

    /**
     * Non-object array elements are skipped; a primitive or null result yields an empty list.
     */
    private fun asRecords(element: JsonElement): List<Map<String, String>> = when (element) {
        is JsonArray -> element.mapNotNull { (it as? JsonObject)?.let(::asRecord) }
        is JsonObject -> listOf(asRecord(element))
        else -> emptyList()
    }

    /**
     * Nested arrays and objects become "", and a JSON null becomes the text "null" because that is
     * JsonNull's content.
     */
    private fun asRecord(obj: JsonObject): Map<String, String> =
        obj.filterKeys { it !in SECRET_KEYS }
            .mapValues { (_, value) -> (value as? JsonPrimitive)?.content.orEmpty() }

    private companion object {
        /** Zugangsdaten werden nicht in Records übernommen. */
        val SECRET_KEYS = setOf("password")
    }
}
