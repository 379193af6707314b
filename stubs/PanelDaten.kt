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

/** Ein Fehler, den der Stand-in als `remote_fault` mit [message] beantwortet. */
internal class PanelFehler(message: String) : Exception(message)

internal fun fehler(text: String): Nothing = throw PanelFehler(text)

/** Ein Datensatz wie aus der Panel-Datenbank: alle Werte als Text. */
internal typealias Satz = MutableMap<String, String>

/** Eine Tabelle mit fortlaufenden IDs im Feld [idFeld]. */
internal class Tabelle(val idFeld: String) {
    val saetze = LinkedHashMap<Long, Satz>()
    private var naechste = 1L

    fun neu(werte: Map<String, String>): Long {
        val id = naechste++
        saetze[id] = LinkedHashMap(werte).also { it[idFeld] = id.toString() }
        return id
    }

    fun laden(liste: JsonElement?) {
        (liste as? JsonArray)?.forEach { el ->
            val satz = el.jsonObject.alsSatz()
            val id = satz[idFeld]?.toLongOrNull() ?: naechste
            satz[idFeld] = id.toString()
            saetze[id] = satz
            naechste = maxOf(naechste, id + 1)
        }
    }

    operator fun get(id: String?): Satz? = id?.trim()?.toLongOrNull()?.let { saetze[it] }

    fun muss(id: String?, was: String): Satz = get(id) ?: fehler("$was mit der ID $id gibt es nicht.")

    fun alle(): List<Satz> = saetze.values.toList()
}

/** Textinhalt eines Primitivs; null bei fehlendem Wert, JSON-null, Objekt oder Liste. */
internal fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** Flache Text-Map eines Objekts; Listen und Objekte fallen heraus. */
internal fun JsonObject.alsSatz(): Satz =
    entries.mapNotNull { (k, v) -> v.text()?.let { k to it } }.toMap(LinkedHashMap())

internal fun Map<String, String>.alsJson(ohne: Set<String> = emptySet()): JsonObject =
    JsonObject(filterKeys { it !in ohne }.mapValues { JsonPrimitive(it.value) })

internal fun JsonObject.pflicht(key: String): String =
    this[key].text()?.takeIf { it.isNotBlank() } ?: fehler("Pflichtwert $key fehlt.")

internal fun JsonObject.params(): Map<String, String> = (this["params"] as? JsonObject)?.alsSatz() ?: emptyMap()

internal val ZEIT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun LocalDateTime.text(): String = format(ZEIT)

/**
 * Wählt aus [saetze] nach ISPConfig-Art: `-1` alle, ein Objekt filtert nach Gleichheit der Felder
 * (`#LIMIT#` begrenzt), eine Zahl oder ein Text meint diese ID (unbekannt: Fehler).
 */
internal fun waehle(
    saetze: List<Satz>,
    idFeld: String,
    arg: JsonElement?,
    aus: (Satz) -> JsonObject,
): JsonElement = when {
    arg == null || arg is JsonNull -> fehler("Pflichtwert primary_id fehlt.")
    arg is JsonObject -> {
        val grenze = arg["#LIMIT#"].text()?.toIntOrNull() ?: Int.MAX_VALUE
        val filter = arg.filterKeys { !it.startsWith("#") }.mapValues { it.value.text().orEmpty() }
        JsonArray(saetze.filter { s -> filter.all { (k, v) -> s[k].orEmpty() == v } }.take(grenze).map(aus))
    }
    arg is JsonArray -> fehler("primary_id als Liste wird nicht verstanden.")
    arg.text() == "-1" -> JsonArray(saetze.map(aus))
    else -> saetze.firstOrNull { it[idFeld] == arg.text()?.trim() }?.let(aus)
        ?: fehler("Kein Datensatz mit $idFeld ${arg.text()}.")
}

/** Ein Server der Überwachung (conmonitoring) samt Messwerten. */
internal class Ueberwacht(
    val serverId: Int,
    val ispconfigServerId: Int,
    val hostname: String,
    var agentOnline: Boolean,
    /** Online: Abstand der letzten Meldung zu jetzt; offline: Zeitpunkt der letzten Meldung. */
    val meldeAbstandMinuten: Long,
    var letzteMeldung: LocalDateTime,
    var state: String,
    var problems: MutableList<Pair<String, String>>,
    val metriken: JsonObject,
    val verlauf: JsonObject,
    val monitor: JsonObject,
) {
    fun zuletzt(jetzt: LocalDateTime): LocalDateTime =
        if (agentOnline) jetzt.minusMinutes(meldeAbstandMinuten) else letzteMeldung
}

internal data class Ereignis(
    val id: Long,
    val serverId: Int,
    val zeit: LocalDateTime,
    val ip: String,
    val jail: String,
    val action: String,
)

/** Der gesamte Zustand des Stand-ins, aus der Datendatei geladen. */
internal class PanelDaten(seed: JsonObject, val start: LocalDateTime = LocalDateTime.now()) {
    val server = seed["server"] as? JsonArray ?: JsonArray(emptyList())
    val phpVersionen = Tabelle("server_php_id").apply { laden(seed["php_versionen"]) }
    val ueberwacht = (seed["ueberwachung"] as? JsonArray).orEmpty().map { el ->
        val o = el.jsonObject
        val minuten = o["last_seen_minuten"].text()?.toLongOrNull() ?: 1
        Ueberwacht(
            serverId = o["server_id"].text()!!.toInt(),
            ispconfigServerId = o["ispconfig_server_id"].text()!!.toInt(),
            hostname = o["hostname"].text().orEmpty(),
            agentOnline = o["agent_online"].text() == "1",
            meldeAbstandMinuten = minuten,
            letzteMeldung = start.minusMinutes(minuten),
            state = o["state"].text() ?: "ok",
            problems = (o["problems"] as? JsonArray).orEmpty().map {
                it.jsonObject["type"].text().orEmpty() to it.jsonObject["state"].text().orEmpty()
            }.toMutableList(),
            metriken = o["metriken"] as? JsonObject ?: JsonObject(emptyMap()),
            verlauf = o["verlauf"] as? JsonObject ?: JsonObject(emptyMap()),
            monitor = o["monitor"] as? JsonObject ?: JsonObject(emptyMap()),
        )
    }
    val ereignisse = (seed["ereignisse"] as? JsonArray).orEmpty()
        .map { it.jsonObject }
        .sortedByDescending { it["minuten"].text()?.toLongOrNull() ?: 0 }
        .mapIndexed { i, o ->
            Ereignis(
                id = 1001L + i,
                serverId = o["server_id"].text()!!.toInt(),
                zeit = start.minusMinutes(o["minuten"].text()?.toLongOrNull() ?: 0),
                ip = o["source_ip"].text().orEmpty(),
                jail = o["jail"].text().orEmpty(),
                action = o["action"].text().orEmpty(),
            )
        }.toMutableList()
    val wordpress = (seed["wordpress"] as? JsonArray).orEmpty().mapIndexed { i, el ->
        el.jsonObject.alsSatz().also {
            it["id"] = (i + 1).toString()
            it["created_at"] = start.minusMinutes(it.remove("minuten")?.toLongOrNull() ?: 0).text()
        }
    }

    val vorlagen = Tabelle("template_id").apply { laden(seed["kunden_vorlagen"]) }
    val kunden = Tabelle("client_id").apply { laden(seed["kunden"]) }
    val mailDomains = Tabelle("domain_id").apply { laden(seed["mail_domains"]) }
    val mailUser = Tabelle("mailuser_id").apply { laden(seed["mail_users"]) }
    val mailWeiter = Tabelle("forwarding_id").apply { laden(seed["mail_forwarding"]) }
    val zonen = Tabelle("id").apply { laden(seed["dns_zonen"]) }
    val records = Tabelle("id").apply { laden(seed["dns_records"]) }
    val webDomains = Tabelle("domain_id").apply { laden(seed["web_domains"]) }

    val steuersaetze = Tabelle("invoice_vat_rate_id").apply { laden(seed["steuersaetze"]) }
    val positionsvorlagen = Tabelle("invoice_item_template_id").apply { laden(seed["positionsvorlagen"]) }
    val nachrichtenvorlagen = Tabelle("invoice_message_template_id").apply { laden(seed["nachrichtenvorlagen"]) }
    val rechnungen = Tabelle("invoice_id").apply { laden(seed["rechnungen"]) }
    val positionen = Tabelle("invoice_item_id").apply { laden(seed["rechnungspositionen"]) }
    val nummernPraefix = (seed["rechnungsnummer"] as? JsonObject)?.get("praefix").text() ?: "RE-"
    var naechsteNummer = (seed["rechnungsnummer"] as? JsonObject)?.get("naechste").text()?.toLongOrNull() ?: 1

    val preise: Map<String, Map<String, String>> = (seed["domain_preise"] as? JsonObject).orEmpty()
        .mapValues { it.value.jsonObject.alsSatz() }
    val vergeben = (seed["vergeben"] as? JsonArray).orEmpty().mapNotNull { it.text()?.lowercase() }.toMutableSet()
    val bestellungen = Tabelle("id").apply {
        laden(seed["bestellungen"])
        alle().forEach {
            val erstellt = start.minusMinutes(it.remove("minuten")?.toLongOrNull() ?: 0)
            it["created_at"] = erstellt.text()
            it["expires_at"] = erstellt.plusMonths(it["laufzeit_monate"]?.toLongOrNull() ?: 12).text()
        }
    }

    init {
        // Rechnungen tragen die Anschrift des Kunden vom Zeitpunkt der Anlage.
        rechnungen.alle().forEach { anschriftUebernehmen(it) }
    }

    fun anschriftUebernehmen(rechnung: Satz) {
        val kunde = kunden[rechnung["client_id"]] ?: return
        for (k in listOf("company_name", "contact_firstname", "contact_name", "street", "zip", "city", "country", "email")) {
            rechnung.putIfAbsent(k, kunde[k].orEmpty())
        }
    }

    fun serverDaten(id: String?): JsonObject? =
        server.map { it.jsonObject }.firstOrNull { it["server_id"].text() == id?.trim() }

    fun hatRolle(serverId: String?, rolle: String): Boolean =
        (serverDaten(serverId)?.get("roles") as? JsonArray).orEmpty().any { it.text() == rolle }

    /** sys_userid eines Kunden; 0 (Admin) ergibt 1. Unbekannte Kunden sind ein Fehler. */
    fun sysUser(clientId: String?): String {
        val id = clientId?.trim().orEmpty().ifEmpty { "0" }
        if (id == "0") return "1"
        return kunden.muss(id, "Kunde")["sys_userid"].orEmpty()
    }

    fun kundeZuSysUser(sysUserId: String?): Satz? = kunden.alle().firstOrNull { it["sys_userid"] == sysUserId }

    /** Anzeigename wie im Panel: Firma, sonst Vor- und Nachname. */
    fun kundenName(k: Map<String, String>?): String {
        if (k == null) return ""
        k["company_name"]?.takeIf { it.isNotBlank() }?.let { return it }
        return listOfNotNull(k["contact_firstname"], k["contact_name"]).filter { it.isNotBlank() }.joinToString(" ")
    }

    /** Domains, die schon im Panel liegen oder als vergeben gelten. */
    fun istVergeben(domain: String): Boolean {
        val d = domain.lowercase()
        return d in vergeben ||
            webDomains.alle().any { it["domain"].equals(d, true) } ||
            mailDomains.alle().any { it["domain"].equals(d, true) } ||
            zonen.alle().any { it["origin"].orEmpty().removeSuffix(".").equals(d, true) }
    }

    companion object {
        /** Liest die Datendatei: Systemeigenschaft `panel.daten`, sonst `stubs/panel-daten.json`. */
        fun datei(): File = File(System.getProperty("panel.daten") ?: "stubs/panel-daten.json")

        fun laden(datei: File = datei()): PanelDaten {
            if (!datei.isFile) fehler("Datendatei des Panel-Stand-ins fehlt: ${datei.absolutePath}")
            return PanelDaten(Json.parseToJsonElement(datei.readText()).jsonObject)
        }
    }
}

internal fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

internal fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
