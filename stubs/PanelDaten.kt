// Stand-in for the ISPConfig panel (not the panel itself): the in-memory data of PanelStandIn,
// seeded from stubs/panel-daten.json. For tests and the local start only.
package eu.welbevan.ispconfig.stubs

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Ein Fehler, den der Stand-in als `remote_fault` mit seiner Meldung beantwortet. */
internal class PanelFehler(message: String) : Exception(message)

internal fun fehler(text: String): Nothing = throw PanelFehler(text)

/** Ein Datensatz wie aus der Panel-Datenbank: alle Werte als Text. */
internal typealias Satz = MutableMap<String, String>

/** Eine Tabelle mit fortlaufenden IDs im Feld [idFeld]. */
internal class Tabelle(val idFeld: String, seed: JsonElement?) {
    val saetze = LinkedHashMap<Long, Satz>()
    private var naechste = 1L

    init {
        (seed as? JsonArray)?.forEach { el ->
            val satz = el.jsonObject.alsSatz()
            val id = satz[idFeld]?.toLongOrNull() ?: naechste
            saetze[id] = satz.also { it[idFeld] = id.toString() }
            naechste = maxOf(naechste, id + 1)
        }
    }

    fun neu(werte: Map<String, String>): Long {
        val id = naechste++
        saetze[id] = linkedMapOf(idFeld to id.toString()).also { it.putAll(werte - idFeld) }
        return id
    }

    operator fun get(id: String?): Satz? = id?.trim()?.toLongOrNull()?.let { saetze[it] }

    fun muss(id: String?, was: String): Satz = get(id) ?: fehler("$was mit der ID $id gibt es nicht.")

    fun alle(): List<Satz> = saetze.values.toList()
}

/** Textinhalt eines Primitivs; null bei fehlendem Wert, JSON-null, Objekt oder Liste. */
internal fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** Flache Text-Map eines Objekts; Listen und Objekte fallen heraus. */
internal fun JsonObject.alsSatz(): Satz = entries.mapNotNull { (k, v) -> v.text()?.let { k to it } }.toMap(LinkedHashMap())

internal fun Map<String, String>.alsJson(ohne: String = "password"): JsonObject =
    JsonObject(filterKeys { it != ohne }.mapValues { JsonPrimitive(it.value) })

internal fun JsonObject.pflicht(key: String): String =
    this[key].text()?.trim()?.takeIf { it.isNotEmpty() } ?: fehler("Pflichtwert $key fehlt.")

internal fun JsonObject.params(): Map<String, String> = (this["params"] as? JsonObject)?.alsSatz() ?: emptyMap()

internal fun JsonElement?.liste(): List<JsonElement> = (this as? JsonArray) ?: emptyList()

internal fun LocalDateTime.text(): String = format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/**
 * Wählt nach ISPConfig-Art aus: `-1` alle, ein Objekt filtert nach Gleichheit der Felder
 * (`#LIMIT#` begrenzt), eine Zahl oder ein Text meint diese ID (unbekannt: Fehler).
 */
internal fun waehle(saetze: List<Satz>, idFeld: String, arg: JsonElement?, aus: (Satz) -> JsonObject = { it.alsJson() }): JsonElement =
    when {
        arg == null || arg is JsonNull || arg is JsonArray -> fehler("Pflichtwert primary_id fehlt.")
        arg is JsonObject -> {
            val filter = arg.filterKeys { !it.startsWith("#") }.mapValues { it.value.text().orEmpty() }
            val treffer = saetze.filter { s -> filter.all { (k, v) -> s[k].orEmpty() == v } }
            JsonArray(treffer.take(arg["#LIMIT#"].text()?.toIntOrNull() ?: Int.MAX_VALUE).map(aus))
        }
        arg.text() == "-1" -> JsonArray(saetze.map(aus))
        else -> saetze.firstOrNull { it[idFeld] == arg.text()?.trim() }?.let(aus) ?: fehler("Kein Datensatz mit $idFeld ${arg.text()}.")
    }

/** Ein überwachter Server (conmonitoring) mit den Rohdaten aus der Datendatei. */
internal class Ueberwacht(val roh: JsonObject, start: LocalDateTime) {
    val serverId = roh["server_id"].text()!!.toInt()
    val ispconfigServerId = roh["ispconfig_server_id"].text()!!.toInt()
    val hostname = roh["hostname"].text().orEmpty()
    val agentOnline = roh["agent_online"].text() == "1"

    /** Online: so lange vor jetzt kam die letzte Meldung; offline: der feste Zeitpunkt [stumm]. */
    private val abstand = roh["last_seen_minuten"].text()!!.toLong()
    private val stumm: LocalDateTime = start.minusMinutes(abstand)
    var state = roh["state"].text() ?: "ok"
    var problems = roh["problems"].liste().map { it.jsonObject["type"].text().orEmpty() to it.jsonObject["state"].text().orEmpty() }

    fun zuletzt(): LocalDateTime = if (agentOnline) LocalDateTime.now().minusMinutes(abstand) else stumm
}

internal class Ereignis(val id: Long, val serverId: Int, val zeit: LocalDateTime, val ip: String, val jail: String, val action: String)

/** Der gesamte Zustand des Stand-ins, aus der Datendatei geladen. */
internal class PanelDaten(seed: JsonObject, val start: LocalDateTime = LocalDateTime.now()) {
    val server = seed["server"].liste().map { it.jsonObject }
    val phpVersionen = Tabelle("server_php_id", seed["php_versionen"])
    val ueberwacht = seed["ueberwachung"].liste().map { Ueberwacht(it.jsonObject, start) }
    val ereignisse = seed["ereignisse"].liste().map { it.jsonObject.alsSatz() }
        .sortedByDescending { it["minuten"]?.toLong() }
        .mapIndexed { i, o ->
            Ereignis(1001L + i, o["server_id"]!!.toInt(), start.minusMinutes(o["minuten"]!!.toLong()), o["source_ip"]!!, o["jail"]!!, o["action"]!!)
        }.toMutableList()
    val wordpress = seed["wordpress"].liste().mapIndexed { i, el ->
        el.jsonObject.alsSatz().also {
            it["id"] = "${i + 1}"
            it["created_at"] = start.minusMinutes(it.remove("minuten")!!.toLong()).text()
        }
    }
    val vorlagen = Tabelle("template_id", seed["kunden_vorlagen"])
    val kunden = Tabelle("client_id", seed["kunden"])
    val mailDomains = Tabelle("domain_id", seed["mail_domains"])
    val mailUser = Tabelle("mailuser_id", seed["mail_users"])
    val mailWeiter = Tabelle("forwarding_id", seed["mail_forwarding"])
    val zonen = Tabelle("id", seed["dns_zonen"])
    val records = Tabelle("id", seed["dns_records"])
    val webDomains = Tabelle("domain_id", seed["web_domains"])
    val steuersaetze = Tabelle("invoice_vat_rate_id", seed["steuersaetze"])
    val positionsvorlagen = Tabelle("invoice_item_template_id", seed["positionsvorlagen"])
    val nachrichtenvorlagen = Tabelle("invoice_message_template_id", seed["nachrichtenvorlagen"])
    val rechnungen = Tabelle("invoice_id", seed["rechnungen"])
    val positionen = Tabelle("invoice_item_id", seed["rechnungspositionen"])
    val nummer = (seed["rechnungsnummer"] as JsonObject).alsSatz()
    val preise = (seed["domain_preise"] as JsonObject).mapValues { it.value.jsonObject.alsSatz() }
    val vergeben = seed["vergeben"].liste().mapNotNull { it.text()?.lowercase() }.toMutableSet()
    val bestellungen = Tabelle("id", seed["bestellungen"])

    init {
        rechnungen.alle().forEach(::anschriftUebernehmen)
        // Abgeleitete Werte: Steuersatz der Positionen, Server und Besitzer der Records aus der Zone.
        positionen.alle().forEach { it.putIfAbsent("vat", steuersaetze.muss(it["invoice_vat_rate_id"], "Steuersatz")["vat_rate"]!!) }
        records.alle().forEach { r -> zonen[r["zone"]]?.let { r.putIfAbsent("server_id", it["server_id"]!!); r.putIfAbsent("sys_userid", it["sys_userid"]!!) } }
        bestellungen.alle().forEach {
            val erstellt = start.minusMinutes(it.remove("minuten")!!.toLong())
            it["created_at"] = erstellt.text()
            it["expires_at"] = if (it["status"] == "failed") "" else erstellt.plusMonths(it["laufzeit_monate"]!!.toLong()).text()
        }
    }

    /** Rechnungen tragen die Anschrift des Kunden vom Zeitpunkt der Anlage. */
    fun anschriftUebernehmen(rechnung: Satz) {
        val kunde = kunden[rechnung["client_id"]] ?: return
        listOf("company_name", "contact_firstname", "contact_name", "street", "zip", "city", "country", "email")
            .forEach { rechnung.putIfAbsent(it, kunde[it].orEmpty()) }
    }

    fun serverDaten(id: String?): JsonObject? = server.firstOrNull { it["server_id"].text() == id?.trim() }

    fun hatRolle(serverId: String?, rolle: String) = serverDaten(serverId)?.get("roles").liste().any { it.text() == rolle }

    /** sys_userid zu einer Kunden-ID; 0 (Admin) ergibt 1, unbekannte Kunden sind ein Fehler. */
    fun sysUser(clientId: String?): String {
        val id = clientId?.trim().orEmpty().ifEmpty { "0" }
        return if (id == "0") "1" else kunden.muss(id, "Kunde")["sys_userid"].orEmpty()
    }

    /** Anzeigename wie im Panel: Firma, sonst Vor- und Nachname. */
    fun kundenName(k: Map<String, String>?): String = k?.get("company_name")?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(k?.get("contact_firstname"), k?.get("contact_name")).filter { it.isNotBlank() }.joinToString(" ")

    /** Liegt die Domain schon im Panel oder gilt sie als vergeben? */
    fun istVergeben(domain: String): Boolean {
        val d = domain.lowercase()
        return d in vergeben || (webDomains.alle() + mailDomains.alle()).any { it["domain"] == d } ||
            zonen.alle().any { it["origin"] == "$d." }
    }

    companion object {
        /** Die Datendatei: Systemeigenschaft `panel.daten`, sonst `stubs/panel-daten.json` (vom Projektordner aus). */
        fun datei(): File = File(System.getProperty("panel.daten") ?: "stubs/panel-daten.json")

        fun laden(datei: File): PanelDaten {
            if (!datei.isFile) error("Datendatei des Panel-Stand-ins fehlt: ${datei.absolutePath}")
            return PanelDaten(Json.parseToJsonElement(datei.readText()).jsonObject)
        }
    }
}
