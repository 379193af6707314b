/*
 * Wraps the ISPConfig billing remote calls behind a single SessionProvider. Each method builds a
 * map of JSON arguments, passes it to session.call, and turns the loosely typed JSON reply into
 * the app's data classes. Replies are first flattened into string maps by the private text()
 * extension. They are then mapped by kurz, position or rechnung, with Geld.aus reading the money
 * fields. Lookup lists go through alle, and the write methods ignore whatever the call returns.
 */
package eu.welbevan.ispconfig.data

import java.math.BigDecimal
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Rechnungen (`billing_invoice_*`).
 */
class RechnungsRepository(private val session: SessionProvider) {

    /**
     * Eine Seite Rechnungen samt Gesamtzahl sowie Anzahl und Summe der offenen
     * (`anzahl_offen`/`summe_offen`).
     */
    suspend fun liste(
        filter: RechnungsFilter,
        clientId: String?,
        limit: Int = 50,
        offset: Int = 0,
        suche: String = "",
        sortierung: RechnungsSortierung = RechnungsSortierung.DATUM_AB,
    ): RechnungsListe {
        // client_id is added only when not null, and suche only when it is non-empty after
        // trimming, so a search of "  " sends no suche key at all.
        val filterObjekt = buildJsonObject {
            put("status", filter.api)
            clientId?.let { put("client_id", it) }
            suche.trim().ifEmpty { null }?.let { put("suche", it) }
            put("sortierung", sortierung.api)
        }
        val antwort = session.call("billing_invoice_list", mapOf(
            "filter" to filterObjekt, "limit" to JsonPrimitive(limit), "offset" to JsonPrimitive(offset),
        ))
        // A reply that is not an object yields an empty page with zero counts and a zero sum
        // instead of an error.
        val objekt = antwort as? JsonObject ?: return RechnungsListe(emptyList(), 0, 0, BigDecimal.ZERO)
        // Array entries that are not objects are skipped; each remaining row is flattened and
        // reduced to a RechnungKurz.
        val seite = (objekt["rechnungen"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.text() }.map { kurz(it) }
        // anzahl falls back to the page size when missing or not an integer, so three rows and no
        // "anzahl" give 3. anzahlOffen falls back to 0, and summeOffen hands possibly null content
        // to Geld.aus.
        return RechnungsListe(
            rechnungen = seite,
            anzahl = (objekt["anzahl"] as? JsonPrimitive)?.content?.toIntOrNull() ?: seite.size,
            anzahlOffen = (objekt["anzahl_offen"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            summeOffen = Geld.aus((objekt["summe_offen"] as? JsonPrimitive)?.content),
        )
    }

    /** Einzelne Rechnung samt Positionen (`billing_invoice_get` + Positionen). */
    suspend fun rechnung(id: String): Rechnung {
        val antwort = session.call("billing_invoice_get", mapOf("primary_id" to JsonPrimitive(id)))
        // A missing or non-object reply throws here, before the second call for the items is made.
        val rohdaten = (antwort as? JsonObject)?.text()
            ?: throw ApiException("Rechnung $id gibt es nicht.")

        // Items come from a separate call keyed by the invoice id, with "number" fixed at 0.
        val pos = session.call(
            "billing_invoice_item_get_by_invoice",
            mapOf("invoice_id" to JsonPrimitive(id), "number" to JsonPrimitive(0)),
        )
        // A reply that is not an array gives an invoice with no items rather than an error.
        val positionen = (pos as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.text() }.map { position(it) }

        return rechnung(rohdaten, positionen)
    }

    /** Verfügbare MwSt.-Sätze; inaktive (`active == "n"`) fallen heraus. */
    suspend fun steuersaetze(): List<Steuersatz> =
        alle("billing_invoice_vat_rate_get").filter { it["active"] != "n" }.map {
            // Only entries whose active is exactly "n" were dropped, so an entry without the field
            // counts as active; missing id or name become "".
            Steuersatz(it["invoice_vat_rate_id"].orEmpty(), it["name"].orEmpty(), Geld.aus(it["vat_rate"]))
        }

    /** Gespeicherte Positionsvorlagen, aufsteigend nach Name ohne Beachtung der Groß-/Kleinschreibung. */
    suspend fun positionsvorlagen(): List<Positionsvorlage> =
        alle("billing_invoice_item_template_get")
            .map {
                // Sorting uses the lowercased name, so entries with an empty name come first.
                Positionsvorlage(
                    id = it["invoice_item_template_id"].orEmpty(),
                    name = it["name"].orEmpty(),
                    beschreibung = it["description"].orEmpty(),
                    preis = Geld.aus(it["price"]),
                    steuersatzId = it["invoice_vat_rate_id"].orEmpty(),
                )
            }
            .sortedBy { it.name.lowercase() }

    /** Nachrichtenvorlagen für Rechnungsversand (`template_type == "invoice"`). */
    suspend fun nachrichtenvorlagen(): List<Nachrichtenvorlage> =
        alle("billing_invoice_message_template_get")
            .filter { it["template_type"] == "invoice" }
            .map { Nachrichtenvorlage(it["invoice_message_template_id"].orEmpty(), it["template_name"].orEmpty()) }

    /** Neue Rechnung als Entwurf; liefert die ID. */
    suspend fun entwurfAnlegen(clientId: String): String {
        val antwort = session.call("billing_invoice_add", mapOf(
            "client_id" to JsonPrimitive(clientId),
            "params" to JsonObject(emptyMap()),
        ))
        // The reply counts as an ID only if it is a primitive, non-blank and not "0"; for example,
        // a reply of 0 throws ApiException.
        return (antwort as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "0" }
            ?: throw ApiException("Entwurf nicht angelegt.")
    }

    /**
     * A null positionId adds a new item to the invoice; otherwise the existing item is updated by
     * its own id, and rechnungId is not sent.
     */
    suspend fun positionSpeichern(rechnungId: String, positionId: String?, eingabe: PositionsEingabe) {
        if (positionId == null) {
            session.call("billing_invoice_item_add", mapOf(
                "invoice_id" to JsonPrimitive(rechnungId), "params" to eingabe.params(),
            ))
        } else {
            session.call("billing_invoice_item_update", mapOf(
                "primary_id" to JsonPrimitive(positionId), "params" to eingabe.params(),
            ))
        }
    }

    suspend fun positionLoeschen(positionId: String) {
        // Deletes by item id alone; the invoice is not named in the call.
        session.call("billing_invoice_item_delete", mapOf("primary_id" to JsonPrimitive(positionId)))
    }

    /** Rechnung abschließen (`billing_invoice_finalize`). */
    suspend fun abschliessen(id: String) {
        // Passes the id as invoice_id, not primary_id as the get call does.
        session.call("billing_invoice_finalize", mapOf("invoice_id" to JsonPrimitive(id)))
    }

    /** Versendet die Rechnung mit der gewählten Nachrichtenvorlage. */
    suspend fun senden(id: String, vorlageId: String) {
        // An empty placeholder array is sent so the call always carries the
        // additional_placeholders argument.
        session.call("billing_invoice_send", mapOf(
            "invoice_id" to JsonPrimitive(id),
            "email_template_id" to JsonPrimitive(vorlageId),
            "additional_placeholders" to JsonArray(emptyList()),
        ))
    }

    /** Markiert die Rechnung als bezahlt. */
    suspend fun alsBezahlt(id: String) {
        // The paid flag is set by sending status "y", the same value the mappers below read as
        // true.
        session.call("billing_invoice_set_status_paid", mapOf(
            "invoice_id" to JsonPrimitive(id), "status" to JsonPrimitive("y"),
        ))
    }

    /** PDF als dekodierte Bytes; ISPConfig liefert Base64. */
    suspend fun pdf(id: String): ByteArray {
        val antwort = session.call("billing_invoice_get_pdf", mapOf("invoice_id" to JsonPrimitive(id)))
        val base64 = (antwort as? JsonPrimitive)?.content
            ?: throw ApiException("Kein PDF erhalten.")
        // The MIME decoder tolerates line breaks inside the Base64 text; characters outside the
        // alphabet make decode throw IllegalArgumentException.
        return Base64.getMimeDecoder().decode(base64)
    }

    // -- Hilfen ---------------------------------------------------------------

    /** Alle Einträge (`primary_id = -1`); die Antwort ist eine Liste oder ein Einzeleintrag. */
    private suspend fun alle(methode: String): List<Map<String, String>> {
        // primary_id -1 asks for all records, and the reply may be an array, a single object or
        // something else, which yields an empty list.
        val antwort = session.call(methode, mapOf("primary_id" to JsonPrimitive(-1)))
        return when (antwort) {
            is JsonArray -> antwort.mapNotNull { (it as? JsonObject)?.text() }
            is JsonObject -> listOf(antwort.text())
            else -> emptyList()
        }
    }

    /**
     * Pure helpers with no state, shared by the list and detail paths.
     */
    companion object {
        /** Flache String-Map eines Objekts; `idhash` fällt heraus, null und
         *  Nicht-Primitive werden zu "". */
        private fun JsonObject.text(): Map<String, String> =
            filterKeys { it != "idhash" }.mapValues {
                (it.value as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content.orEmpty()
            }

        /**
         * kunde prefers a non-blank company_name and otherwise uses contact_name, so company ""
         * with contact "A" gives "A". A status is true only for the exact value "y".
         */
        fun kurz(r: Map<String, String>) = RechnungKurz(
            id = r["invoice_id"].orEmpty(),
            typ = r["invoice_type"].orEmpty(),
            nummer = r["invoice_number"].orEmpty(),
            datum = r["invoice_date"].orEmpty(),
            clientId = r["client_id"].orEmpty(),
            kunde = r["company_name"]?.takeIf { it.isNotBlank() } ?: r["contact_name"].orEmpty(),
            betrag = Geld.aus(r["invoice_amount"]),
            gedruckt = r["status_printed"] == "y",
            versandt = r["status_sent"] == "y",
            bezahlt = r["status_paid"] == "y",
            uneinbringlich = r["status_irrecoverable"] == "y",
        )

        /**
         * Missing numeric fields go to Geld.aus as null, and missing text fields become "".
         */
        fun position(r: Map<String, String>) = Position(
            id = r["invoice_item_id"].orEmpty(),
            menge = Geld.aus(r["quantity"]),
            preis = Geld.aus(r["price"]),
            mwst = Geld.aus(r["vat"]),
            beschreibung = r["description"].orEmpty(),
            steuersatzId = r["invoice_vat_rate_id"].orEmpty(),
        )

        /**
         * anschrift joins up to three lines with "\n" and drops blank ones. The contact line
         * appears only when a company name exists, because otherwise kunde already shows the
         * contact. zip and city share a line joined by a space, so company set, contact "X",
         * street "Y", zip "12345" and a blank city give "X\nY\n12345". A payment_date of
         * "0000-00-00" is treated as no date.
         */
        fun rechnung(r: Map<String, String>, positionen: List<Position>) = Rechnung(
            id = r["invoice_id"].orEmpty(),
            typ = r["invoice_type"].orEmpty(),
            nummer = r["invoice_number"].orEmpty(),
            datum = r["invoice_date"].orEmpty(),
            clientId = r["client_id"].orEmpty(),
            kunde = r["company_name"]?.takeIf { it.isNotBlank() } ?: r["contact_name"].orEmpty(),
            anschrift = listOf(
                r["contact_name"]?.takeIf { it.isNotBlank() && !r["company_name"].isNullOrBlank() },
                r["street"]?.takeIf { it.isNotBlank() },
                listOfNotNull(r["zip"], r["city"]).filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString("\n"),
            email = r["email"].orEmpty(),
            betrag = Geld.aus(r["invoice_amount"]),
            gedruckt = r["status_printed"] == "y",
            versandt = r["status_sent"] == "y",
            bezahlt = r["status_paid"] == "y",
            zahlungsdatum = r["payment_date"]?.takeIf { it.isNotBlank() && it != "0000-00-00" }.orEmpty(),
            notizen = r["notes"].orEmpty(),
            positionen = positionen,
        )
    }
}
