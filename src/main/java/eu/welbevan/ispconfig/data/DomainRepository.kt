/*
 * Wraps four remote calls made through the session (domain_search, domain_quote, domain_order,
 * domain_order_get) and turns their JSON replies into typed results. Each method builds a
 * parameter map, passes it to session.call and reads fields with the private text and betrag
 * helpers. The token returned by angebot is what bestellen takes, so a quote must come before an
 * order. Search and listing fall back to empty results on an unexpected reply shape, while quoting
 * and ordering throw ApiException.
 */
package eu.welbevan.ispconfig.data

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DomainRepository(private val session: SessionProvider) {

    suspend fun suche(name: String, tlds: List<String>): Suche {
        val result = session.call(
            "domain_search",
            mapOf(
                "name" to JsonPrimitive(name),
                "tlds" to JsonArray(tlds.map { JsonPrimitive(it) }),
            ),
        )
        // A reply that is not an object gives an empty hit list and a retry delay of zero instead
        // of an error.
        val obj = result as? JsonObject ?: return Suche(emptyList(), 0)
        // A missing ergebnisse array becomes an empty list, and non-object elements are dropped.
        // Any status other than the three known codes maps to UNBEKANNT, and angeboten is true
        // only when the field's text is exactly "true".
        val liste = (obj["ergebnisse"] as? JsonArray ?: JsonArray(emptyList()))
            .filterIsInstance<JsonObject>()
            .map { o ->
                SuchErgebnis(
                    domain = o.text("domain"),
                    anzeige = o.text("domain_utf8").ifBlank { o.text("domain") },
                    tld = o.text("tld"),
                    verfuegbarkeit = when (o.text("status")) {
                        "frei" -> Verfuegbarkeit.FREI
                        "vergeben" -> Verfuegbarkeit.VERGEBEN
                        "rate_limited" -> Verfuegbarkeit.WARTET
                        else -> Verfuegbarkeit.UNBEKANNT
                    },
                    angeboten = o.text("angeboten") == "true",
                    netto = o.betrag("verkaufspreis_netto"),
                    laufzeitMonate = o.text("laufzeit_monate").toIntOrNull(),
                    registrar = o.text("registrar"),
                    einkauf = o.betrag("einkaufspreis"),
                    fehler = o.text("fehler"),
                )
            }
        // retry_after that is absent or not an integer becomes 0, so "30" gives 30 but "1.5" gives
        // 0.
        return Suche(liste, obj.text("retry_after").toIntOrNull() ?: 0)
    }

    /** Holt einen Angebots-Token für Domain, Kunde und Optionen. Fehler erscheinen via ApiException. */
    suspend fun angebot(domain: String, o: BestellOptionen): Angebot {
        val result = session.call(
            "domain_quote",
            mapOf(
                "client_id" to JsonPrimitive(o.clientId),
                "domain" to JsonPrimitive(domain),
                "is_transfer" to JsonPrimitive(false),
                "options" to buildJsonObject {
                    put("server_id", o.serverId)
                    put("mail", o.mail)
                    // Website hosting is requested whenever a database is, so web=false with
                    // db=true sends web=true.
                    put("web", o.web || o.db)   // Datenbank erzwingt Website
                    put("db", o.db)
                },
            ),
        )
        // A blank or missing token is rejected as well, because bestellen needs it.
        val obj = result as? JsonObject ?: throw ApiException("Kein Angebot erhalten.")
        val token = obj.text("token")
        if (token.isBlank()) throw ApiException("Angebot ohne Token.")
        // Validity defaults to 600 seconds and runtime to 12 months. Missing net or gross prices
        // throw, but purchase price and VAT rate may stay null.
        return Angebot(
            token = token,
            gueltigSekunden = obj.text("gueltig_sekunden").toIntOrNull() ?: 600,
            domain = obj.text("domain"),
            anzeige = obj.text("domain_utf8").ifBlank { obj.text("domain") },
            clientId = obj.text("client_id"),
            serverId = obj.text("server_id"),
            mail = obj.text("mail") == "true",
            web = obj.text("web") == "true",
            db = obj.text("db") == "true",
            registrar = obj.text("registrar"),
            einkauf = obj.betrag("einkaufspreis"),
            netto = obj.betrag("verkaufspreis_netto") ?: throw ApiException("Angebot ohne Preis."),
            mwstSatz = obj.betrag("mwst_satz"),
            brutto = obj.betrag("verkaufspreis_brutto") ?: throw ApiException("Angebot ohne Preis."),
            laufzeitMonate = obj.text("laufzeit_monate").toIntOrNull() ?: 12,
        )
    }

    /** Bestellt mit dem Token. */
    suspend fun bestellen(token: String): BestellErgebnis {
        val result = session.call(
            "domain_order",
            mapOf(
                "quote_token" to JsonPrimitive(token),
                "confirm" to JsonPrimitive(true),
            ),
        )
        // Unlike the search, an order reply that is not an object is an error. Missing fields
        // become empty strings, and wiederholt is false unless the text is "true".
        val obj = result as? JsonObject ?: throw ApiException("Keine Antwort auf die Bestellung.")
        return BestellErgebnis(
            registrationId = obj.text("registration_id"),
            status = obj.text("status"),
            ergebnis = obj.text("ergebnis"),
            meldung = obj.text("meldung"),
            wiederholt = obj.text("wiederholt") == "true",
        )
    }

    /** Listet Bestellungen des Panels. */
    suspend fun bestellungen(
        clientId: String? = null,
        suche: String = "",
        sortierung: BestellSortierung = BestellSortierung.NEUESTE,
        filter: BestellFilter = BestellFilter.ALLE,
    ): List<Bestellung> {
        // At most 50 orders are requested, and the optional filters are left out of the JSON when
        // unset.
        val result = session.call(
            "domain_order_get",
            mapOf("filter" to buildJsonObject {
                put("limit", 50)
                clientId?.let { put("client_id", it) }
                // The search text is trimmed, and an empty result is not sent at all.
                suche.trim().takeIf(String::isNotEmpty)?.let { put("suche", it) }
                put("sortierung", sortierung.api)
                filter.status?.let { put("status", it) }
            }),
        )
        // A reply that is not an array yields an empty list.
        val arr = result as? JsonArray ?: return emptyList()
        return arr.filterIsInstance<JsonObject>().map { o ->
            Bestellung(
                id = o.text("id"),
                domain = o.text("domain"),
                anzeige = o.text("domain_utf8").ifBlank { o.text("domain") },
                kunde = o.text("kunde"),
                registrar = o.text("registrar"),
                status = o.text("status"),
                erstellt = o.text("created_at"),
                ablauf = o.text("expires_at"),
                letzteMeldung = o.text("letzte_meldung"),
            )
        }
    }

    /**
     * Returns a primitive's content, so a boolean true reads as "true" and a number as its
     * literal. Missing keys, JSON null, arrays and objects all give "".
     */
    private fun JsonObject.text(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""

    /**
     * Blank or unparsable text gives null, so "12.50" gives 12.50 while "12,50" gives null.
     */
    private fun JsonObject.betrag(key: String): BigDecimal? =
        text(key).takeIf(String::isNotBlank)?.toBigDecimalOrNull()
}
