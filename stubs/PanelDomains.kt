// Stand-in for the ISPConfig panel (not the panel itself): the domain plug-in's `domain_*` methods
// of PanelStandIn: search against the seeded price table and taken names within a registrar
// allowance, quotes whose token redeems once, orders and their list. For tests only.
package eu.welbevan.ispconfig.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.IDN
import java.time.LocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PanelDomains(private val d: PanelDaten, private val erlaubt: () -> Int, private val angebotSekunden: Int) {
    private class Angebot(val werte: JsonObject, val bis: Long, var ergebnis: JsonObject? = null)

    private val pruefungen = ArrayDeque<Long>()
    private val geprueft = mutableSetOf<String>()
    private val angebote = mutableMapOf<String, Angebot>()

    private fun ascii(domain: String): String = runCatching { IDN.toASCII(domain.trim().lowercase(), IDN.USE_STD3_ASCII_RULES) }.getOrNull()
        ?.takeIf { Regex("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,}").matches(it) } ?: fehler("Ungültiger Domainname: $domain")

    private fun utf8(domain: String): String = IDN.toUnicode(domain)

    private fun vergeben(domain: String) = d.istVergeben(domain) || d.istVergeben(utf8(domain))

    /** Eine Prüfung beim Registrar, sofern das Kontingent der letzten 10 s reicht. */
    private fun pruefen(jetzt: Long): Boolean {
        while (pruefungen.isNotEmpty() && pruefungen.first() <= jetzt - 10_000) pruefungen.removeFirst()
        if (erlaubt() in 1..pruefungen.size) return false
        pruefungen.addLast(jetzt)
        return true
    }

    private fun suche(p: JsonObject): JsonElement {
        val gefragt = p.pflicht("name").lowercase()
        // Ein voller Name ("beispiel.de") ist genau diese Domain; sonst der Name mit jeder Endung.
        val name = gefragt.substringBefore('.')
        val endungen = if ('.' in gefragt) listOf(gefragt.substringAfter('.'))
            else p["tlds"].liste().mapNotNull { it.text()?.trim()?.removePrefix(".")?.lowercase() }.distinct()
        if (endungen.isEmpty()) fehler("Keine Endung gewählt.")
        val jetzt = System.currentTimeMillis()
        val liste = endungen.map { tld ->
            val domain = ascii("$name.$tld")
            val preis = d.preise[tld]
            val status = when {
                preis == null -> "unbekannt"
                domain !in geprueft && !pruefen(jetzt) -> "rate_limited"
                else -> if (vergeben(domain.also { geprueft += it })) "vergeben" else "frei"
            }
            buildJsonObject {
                put("domain", domain)
                put("domain_utf8", utf8(domain))
                put("tld", tld)
                put("status", status)
                put("angeboten", preis != null && preis["angeboten"] != "false")
                put("verkaufspreis_netto", preis?.get("verkaufspreis_netto"))
                put("laufzeit_monate", preis?.get("laufzeit_monate")?.toInt())
                put("registrar", preis?.get("registrar").orEmpty())
                put("einkaufspreis", preis?.get("einkaufspreis"))
                put("fehler", if (preis == null) "Endung .$tld wird nicht angeboten." else "")
            }
        }
        val warten = liste.any { it["status"].text() == "rate_limited" }
        return buildJsonObject {
            put("ergebnisse", JsonArray(liste))
            put("retry_after", if (warten) ((pruefungen.first() + 10_999 - jetzt) / 1000).coerceAtLeast(1) else 0)
        }
    }

    private fun angebot(p: JsonObject): JsonElement {
        val kunde = d.kunden.muss(p.pflicht("client_id"), "Kunde")
        val domain = ascii(p.pflicht("domain"))
        val preis = d.preise[domain.substringAfter('.')]?.takeIf { it["angeboten"] != "false" }
            ?: fehler("Die Endung .${domain.substringAfter('.')} wird nicht angeboten.")
        if (p["is_transfer"].text() == "true") fehler("Transfers bietet dieses Panel nicht an.")
        if (vergeben(domain)) fehler("Die Domain ${utf8(domain)} ist vergeben.")
        val o = p["options"] as? JsonObject ?: JsonObject(emptyMap())
        val serverId = o.pflicht("server_id")
        val db = o["db"].text() == "true"
        val web = o["web"].text() == "true" || db
        if (!d.hatRolle(serverId, "web_server")) fehler("Server $serverId ist kein Webserver.")
        val netto = preis.getValue("verkaufspreis_netto").toBigDecimal()
        val satz = d.steuersaetze.alle().first { it["standard"] == "y" }.getValue("vat_rate").toBigDecimal()
        val token = zufallsId(12)
        val werte = buildJsonObject {
            put("token", token)
            put("gueltig_sekunden", angebotSekunden)
            put("domain", domain)
            put("domain_utf8", utf8(domain))
            put("client_id", kunde["client_id"])
            put("server_id", serverId)
            put("mail", o["mail"].text() == "true")
            put("web", web)
            put("db", db)
            put("registrar", preis["registrar"])
            put("einkaufspreis", preis["einkaufspreis"])
            put("verkaufspreis_netto", netto.toPlainString())
            put("mwst_satz", satz.toPlainString())
            put("verkaufspreis_brutto", (netto * (BigDecimal(100) + satz)).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString())
            put("laufzeit_monate", preis.getValue("laufzeit_monate").toInt())
        }
        angebote[token] = Angebot(werte, System.currentTimeMillis() + angebotSekunden * 1000L)
        return werte
    }

    /** Löst ein Angebot ein; ein zweites Mal liefert dieselbe Registrierung mit `wiederholt`. */
    private fun bestellen(p: JsonObject): JsonElement {
        if (p["confirm"].text() != "true") fehler("Die Bestellung ist nicht bestätigt (confirm).")
        val a = angebote[p.pflicht("quote_token")] ?: fehler("Dieses Angebot gibt es nicht.")
        a.ergebnis?.let { return JsonObject(it + ("wiederholt" to JsonPrimitive(true))) }
        if (System.currentTimeMillis() > a.bis) fehler("Das Angebot ist abgelaufen; bitte ein neues anfordern.")
        val w = a.werte.alsSatz()
        val domain = w.getValue("domain")
        val frei = !vergeben(domain)
        if (frei) d.vergeben += domain
        val jetzt = LocalDateTime.now()
        val meldung = if (frei) "Registriert bei ${w["registrar"]}." else "Die Domain wurde inzwischen vergeben."
        val status = if (frei) "active" else "failed"
        val id = d.bestellungen.neu(
            w.filterKeys { it in setOf("domain", "domain_utf8", "client_id", "server_id", "registrar", "laufzeit_monate") } + mapOf(
                "status" to status,
                "created_at" to jetzt.text(),
                "expires_at" to if (frei) jetzt.plusMonths(w.getValue("laufzeit_monate").toLong()).text() else "",
                "letzte_meldung" to meldung,
            ),
        )
        return buildJsonObject {
            put("registration_id", "$id")
            put("status", status)
            put("ergebnis", if (frei) "registriert" else "vergeben")
            put("meldung", meldung)
            put("wiederholt", false)
        }.also { a.ergebnis = it }
    }

    private fun bestellungen(p: JsonObject): JsonElement {
        val f = p["filter"] as? JsonObject ?: JsonObject(emptyMap())
        val kunde = f["client_id"].text()?.trim()
        val status = f["status"].text()?.split(',')?.map { it.trim() }
        val suche = f["suche"].text().orEmpty().trim()
        val name = { b: Satz -> d.kundenName(d.kunden[b["client_id"]]) }
        val ordnung: Comparator<Satz> = when (val s = f["sortierung"].text() ?: "neueste") {
            "neueste" -> compareByDescending { it["created_at"] }
            "aelteste" -> compareBy { it["created_at"] }
            "domain" -> compareBy { it["domain_utf8"] }
            "ablauf" -> compareBy { it["expires_at"].orEmpty().ifEmpty { "9" } }
            "kunde" -> compareBy { name(it).lowercase() }
            else -> fehler("Unbekannte Sortierung: $s")
        }
        return JsonArray(
            d.bestellungen.alle()
                .filter { (kunde.isNullOrEmpty() || it["client_id"] == kunde) && (status == null || it["status"] in status) }
                .filter { b -> listOf(b["domain"], b["domain_utf8"], name(b), b["registrar"]).any { it.orEmpty().contains(suche, true) } }
                .sortedWith(ordnung.thenBy { it["id"]!!.toLong() })
                .take(f["limit"].text()?.toIntOrNull() ?: 50)
                .map { b -> (b + ("kunde" to name(b))).alsJson() },
        )
    }

    fun methoden(): Map<String, Methode> {
        d.bestellungen.alle().forEach { it["domain_utf8"] = utf8(it.getValue("domain")) }
        return mapOf("domain_search" to ::suche, "domain_quote" to ::angebot, "domain_order" to ::bestellen, "domain_order_get" to ::bestellungen)
    }
}
