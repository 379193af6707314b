// Stand-in for the ISPConfig panel (not the panel itself): customers, websites, mail and DNS
// methods of PanelStandIn, read and written in the in-memory tables. For tests only.
package eu.welbevan.ispconfig.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class PanelVerwaltung(private val d: PanelDaten) {

    /** Legt mit [vorgaben], den Parametern und [fest] an, prüft und liefert die neue ID. */
    private fun anlegen(t: Tabelle, p: JsonObject, vorgaben: Map<String, String>, fest: Map<String, String>, pruefen: (Satz) -> Unit) =
        (vorgaben + p.params() + fest + ("sys_userid" to d.sysUser(p["client_id"].text()))).toMutableMap()
            .also(pruefen).let { JsonPrimitive(t.neu(it)) }

    /** Ändert den Satz [satz] mit den Parametern ohne [ohne]; geprüft wird die geänderte Fassung. */
    private fun aendern(satz: Satz, p: JsonObject, ohne: Set<String>, pruefen: (Satz) -> Unit = {}): JsonPrimitive {
        val neu = (satz + p.params().filter { it.key !in ohne && !(it.key == "password" && it.value.isBlank()) }).toMutableMap()
        pruefen(neu)
        satz.putAll(neu)
        return JsonPrimitive(1)
    }

    private fun Satz.muss(vararg keys: String) = keys.forEach { if (this[it].isNullOrBlank()) fehler("Pflichtwert $it fehlt.") }

    private fun einmalig(t: Tabelle, satz: Satz, key: String, was: String) {
        satz[key] = satz[key].orEmpty().trim().lowercase()
        if (t.alle().any { it[t.idFeld] != satz[t.idFeld] && it[key] == satz[key] && (t !== d.mailWeiter || it["type"] == satz["type"]) }) fehler("$was ${satz[key]} gibt es schon.")
    }

    private fun rolle(serverId: String?, rolle: String) {
        if (!d.hatRolle(serverId, rolle)) fehler("Server $serverId hat keine Rolle $rolle.")
    }

    private fun mailDomainVon(adresse: String?): Satz {
        val domain = adresse.orEmpty().substringAfterLast('@', "").trim().lowercase()
        return d.mailDomains.alle().firstOrNull { it["domain"] == domain } ?: fehler("Mail-Domain \"$domain\" gibt es nicht.")
    }

    // ---- Kunden ---------------------------------------------------------------------------

    private fun kundePruefen(k: Satz) {
        k.muss("contact_name", "email", "username")
        if (d.kunden.alle().any { it["client_id"] != k["client_id"] && it["username"] == k["username"] }) {
            fehler("Der Benutzername ${k["username"]} ist schon vergeben.")
        }
        // Der Stand-in prüft nur neu gesetzte Passwörter; die Seed-Kunden haben keines.
        k["password"]?.let { pw ->
            val arten = listOf("[a-z]", "[A-Z]", "[0-9]", "[^a-zA-Z0-9]").count { Regex(it).containsMatchIn(pw) }
            if (pw.length < 8 || arten < 3) fehler("Das Passwort ist zu schwach: mindestens 8 Zeichen aus drei Zeichenarten.")
        }
        val vorlage = k["template_master"].orEmpty()
        if (vorlage != "0" && d.vorlagen[vorlage]?.get("template_type") != "m") fehler("Vorlage $vorlage gibt es nicht.")
    }

    private fun kunden(): Map<String, Methode> = mapOf(
        "client_get" to { p -> waehle(d.kunden.alle(), "client_id", p["client_id"]) },
        "client_get_id" to { p ->
            val uid = p.pflicht("sys_userid")
            JsonPrimitive(d.kunden.alle().firstOrNull { it["sys_userid"] == uid }?.get("client_id")?.toLong() ?: fehler("Kein Kunde zum sys_user $uid."))
        },
        "client_templates_get_all" to { JsonArray(d.vorlagen.alle().map { it.alsJson() }) },
        "conmonitoring_client_add" to { p ->
            val alle = d.kunden.alle()
            val nr = (alle.mapNotNull { it["customer_no"]?.toLongOrNull() }.maxOrNull() ?: 10000) + 1
            val sysUser = (alle.mapNotNull { it["sys_userid"]?.toLongOrNull() }.maxOrNull() ?: 1) + 1
            val k = (mapOf("customer_no" to "$nr", "country" to "DE", "template_master" to "0", "locked" to "n", "canceled" to "n") + p.params())
                .filterValues { it.isNotBlank() } + ("sys_userid" to "$sysUser")
            JsonPrimitive(d.kunden.neu(k.toMutableMap().also { it.muss("password"); kundePruefen(it) }))
        },
        "conmonitoring_client_update" to { p -> aendern(d.kunden.muss(p.pflicht("client_id"), "Kunde"), p, setOf("client_id", "sys_userid"), ::kundePruefen) },
    )

    // ---- Websites -------------------------------------------------------------------------

    private fun webAus(w: Satz) = (
        w + mapOf(
            "server_name" to d.serverDaten(w["server_id"])?.get("server_name").text().orEmpty(),
            "kunde" to d.kundenName(d.kunden[w["client_id"]]),
            "php_version" to if (w["php"] == "no") "" else d.phpVersionen[w["server_php_id"]]?.get("name").orEmpty(),
        )
        ).alsJson()

    private fun webPruefen(w: Satz) {
        w.muss("domain", "server_id")
        einmalig(d.webDomains, w, "domain", "Die Website")
        rolle(w["server_id"], "web_server")
        val php = w["server_php_id"].orEmpty().ifBlank { "0" }
        if (php != "0" && d.phpVersionen[php]?.get("server_id") != w["server_id"]) fehler("PHP-Version $php gibt es auf Server ${w["server_id"]} nicht.")
        if (w["ssl"] == "n") w["ssl_letsencrypt"] = "n"
    }

    private fun web(): Map<String, Methode> = mapOf(
        "conmonitoring_web_domain_get" to { p -> waehle(d.webDomains.alle(), "domain_id", p["primary_id"], ::webAus) },
        "conmonitoring_web_domain_add" to { p ->
            val vorgaben = mapOf(
                "type" to "vhost", "active" to "y", "ssl" to "y", "ssl_letsencrypt" to "y", "rewrite_to_https" to "y", "php" to "php-fpm",
                "server_php_id" to "0", "hd_quota" to "-1", "traffic_quota" to "-1", "subdomain" to "www", "ip_address" to "*",
            )
            val kunde = p["client_id"].text().orEmpty().ifBlank { "0" }
            val id = anlegen(d.webDomains, p, vorgaben, mapOf("client_id" to kunde), ::webPruefen)
            d.webDomains[id.content]!!["document_root"] = "/var/www/clients/client$kunde/web${id.content}"
            id
        },
        "conmonitoring_web_domain_update" to { p ->
            aendern(d.webDomains.muss(p.pflicht("primary_id"), "Website"), p, setOf("domain_id", "client_id", "sys_userid"), ::webPruefen)
        },
    )

    // ---- Mail -----------------------------------------------------------------------------

    private fun mail(): Map<String, Methode> {
        val m = mutableMapOf<String, Methode>(
            "mail_domain_get" to { p -> waehle(d.mailDomains.alle(), "domain_id", p["primary_id"]) },
            "mail_user_get" to { p -> waehle(d.mailUser.alle(), "mailuser_id", p["primary_id"]) },
        )
        val domainPruefen = { s: Satz -> s.muss("domain", "server_id"); einmalig(d.mailDomains, s, "domain", "Die Mail-Domain"); rolle(s["server_id"], "mail_server") }
        m["mail_domain_add"] = { p -> anlegen(d.mailDomains, p, mapOf("active" to "y"), emptyMap(), domainPruefen) }
        m["mail_domain_update"] = { p -> aendern(d.mailDomains.muss(p.pflicht("primary_id"), "Mail-Domain"), p, setOf("domain_id", "sys_userid"), domainPruefen) }
        m["mail_user_add"] = { p ->
            val vorgaben = mapOf("name" to "", "quota" to "0", "cc" to "", "postfix" to "y", "disableimap" to "n", "disablesmtp" to "n")
            anlegen(d.mailUser, p, vorgaben, emptyMap()) { s ->
                s.muss("email", "password")
                einmalig(d.mailUser, s, "email", "Das Postfach")
                s["server_id"] = mailDomainVon(s["email"])["server_id"]!!
            }
        }
        m["mail_user_update"] = { p -> aendern(d.mailUser.muss(p.pflicht("primary_id"), "Postfach"), p, setOf("mailuser_id", "sys_userid", "email")) }
        for (typ in listOf("alias", "forward", "catchall")) {
            val pruefen = { s: Satz ->
                s.muss("source", "destination")
                if (typ == "catchall" && !s["source"]!!.trim().startsWith("@")) fehler("Ein Catchall beginnt mit @, etwa @example.net.")
                if (typ != "forward") einmalig(d.mailWeiter, s, "source", "Die Adresse")
                s["server_id"] = s["server_id"].orEmpty().ifBlank { mailDomainVon(s["source"])["server_id"]!! }
                rolle(s["server_id"], "mail_server")
            }
            val eigene = { d.mailWeiter.alle().filter { it["type"] == typ } }
            m["mail_${typ}_get"] = { p -> waehle(eigene(), "forwarding_id", p["primary_id"]) }
            m["mail_${typ}_add"] = { p -> anlegen(d.mailWeiter, p, mapOf("active" to "y"), mapOf("type" to typ), pruefen) }
            m["mail_${typ}_update"] = { p ->
                val id = p.pflicht("primary_id")
                val satz = eigene().firstOrNull { it["forwarding_id"] == id } ?: fehler("Kein Eintrag ($typ) mit der ID $id.")
                aendern(satz, p, setOf("forwarding_id", "sys_userid", "type"), pruefen)
            }
        }
        return m
    }

    // ---- DNS ------------------------------------------------------------------------------

    private fun serialErhoehen(zone: Satz) {
        val heute = java.time.LocalDate.now().toString().replace("-", "").toLong() * 100 + 1
        zone["serial"] = maxOf(heute, (zone["serial"]?.toLongOrNull() ?: 0) + 1).toString()
    }

    private fun dns(): Map<String, Methode> {
        val m = mutableMapOf<String, Methode>(
            "dns_zone_get" to { p -> waehle(d.zonen.alle(), "id", p["primary_id"]) },
            "dns_zone_update" to { p ->
                val zone = d.zonen.muss(p.pflicht("primary_id"), "Zone")
                aendern(zone, p, setOf("id", "sys_userid", "serial")) { it.muss("origin", "ns", "mbox") }.also { serialErhoehen(zone) }
            },
            "dns_rr_get_all_by_zone" to { p ->
                val zone = d.zonen.muss(p.pflicht("zone_id"), "Zone")
                JsonArray(d.records.alle().filter { it["zone"] == zone["id"] }.map { it.alsJson() })
            },
        )
        for (typ in listOf("A", "AAAA", "CNAME", "MX", "TXT", "NS", "SRV", "CAA")) {
            var zone: Satz? = null
            // For every record type, this stub checks only that zone, name and data are present.
            // The ISPConfig record forms also check the data for the type, such as an IPv4 address
            // for an A record.
            val pruefen = { s: Satz ->
                s.muss("zone", "name", "data")
                zone = d.zonen.muss(s["zone"], "Zone")
                s += mapOf("type" to typ, "server_id" to zone!!["server_id"]!!)
                listOf("aux", "ttl").forEach { if (s[it].isNullOrBlank()) s[it] = if (it == "ttl") "3600" else "0" }
            }
            val serial = { p: JsonObject -> if (p["update_serial"].text() == "true") serialErhoehen(zone!!) }
            m["dns_${typ.lowercase()}_add"] = { p -> anlegen(d.records, p, mapOf("active" to "y"), emptyMap(), pruefen).also { serial(p) } }
            m["dns_${typ.lowercase()}_update"] = { p ->
                aendern(d.records.muss(p.pflicht("primary_id"), "DNS-Record"), p, setOf("id", "sys_userid"), pruefen).also { serial(p) }
            }
        }
        return m
    }

    fun methoden(): Map<String, Methode> = kunden() + web() + mail() + dns()
}
