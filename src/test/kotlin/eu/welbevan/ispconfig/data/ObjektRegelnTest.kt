/*
 * Checks the rules behind the object forms and lists: which values are sent, conversion between
 * megabytes and bytes, lookups limited by a grouping field, list filtering, grouping, search and
 * sorting, finding an owner per object kind, retrying directories and DNS record parameters. The
 * four FieldDef values at the top form a small form for the first tests. FakeSession answers per
 * method and records every call, so a test can also prove that no call was made.
 */
package eu.welbevan.ispconfig.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regeln hinter den Objekt-Formularen und -Listen (Mail, DNS, Websites, Kunden). */
class ObjektRegelnTest {

    private val name = FieldDef("name", "Name", FieldType.TEXT)
    /**
     * It has a default value, yet its form value for a new record is empty, as the first check
     * shows.
     */
    private val passwort = FieldDef("password", "Passwort", FieldType.PASSWORD, vorgabe = "geheim")
    /**
     * Shown in megabytes and sent in bytes: 5 becomes 5 × 1048576 = 5242880.
     */
    private val quota = FieldDef("quota", "Speicher", FieldType.NUMBER, scale = FieldScale.MEGABYTES)
    /**
     * Read-only, so it is left out of the sent values even when it changes.
     */
    private val nummer = FieldDef("customer_no", "Nr.", FieldType.TEXT, nurLesen = true)
    private val felder = listOf(name, passwort, quota, nummer)

    @Test
    fun changedValuesSendetNurNeuesUndGeaendertes() {
        // Neu: jeder nicht leere Wert, skaliert; leeres Passwort und Schreibgeschütztes nie.
        assertEquals("", formNewValue(passwort))
        // For a new record the empty password and the read-only customer_no are dropped, and quota
        // 5 is sent as 5242880.
        assertEquals(
            mapOf("name" to "A", "quota" to "5242880"),
            changedValues(felder, mapOf("name" to "A", "password" to "", "quota" to "5", "customer_no" to "9"), emptyMap(), true),
        )
        // Bestehend: Vergleich mit den Anzeigewerten; das Passwort startet leer.
        val gespeichert = mapOf("name" to "A", "password" to "hash", "quota" to "1073741824", "customer_no" to "9")
        // Builds the starting form from stored values: 1073741824 bytes show as 1024, and the
        // stored password is replaced by an empty field.
        val anfang = felder.associate { it.key to formInitialValue(it, gespeichert[it.key].orEmpty()) }
        assertEquals(mapOf("name" to "A", "password" to "", "quota" to "1024", "customer_no" to "9"), anfang)
        // An unchanged form sends nothing.
        assertEquals(emptyMap<String, String>(), changedValues(felder, anfang, anfang, false))
        // 2048 MB is sent as 2147483648 together with the new password, while the changed
        // read-only number is still left out.
        assertEquals(
            mapOf("quota" to "2147483648", "password" to "neu"),
            changedValues(felder, anfang + mapOf("quota" to "2048", "password" to "neu", "customer_no" to "10"), anfang, false),
        )
    }

    @Test
    fun megabytesZwischenApiUndAnzeige() {
        // 1572864 bytes is 1.5 MB and shows as 1.
        assertEquals("1", quota.toDisplay("1572864"))
        // -1 shows as 0, and a value that is not a number passes through unchanged.
        assertEquals("0", quota.toDisplay("-1"))
        assertEquals("unbegrenzt", quota.toDisplay("unbegrenzt"))
        // Input is trimmed before scaling, and a value that is not a number is sent as 0.
        assertEquals("5242880", quota.toApi(" 5 "))
        assertEquals("0", quota.toApi("fünf"))
        // A DECIMAL field is not scaled despite its megabyte scale; only the decimal comma becomes
        // a point.
        assertEquals("12.50", FieldDef("p", "Preis", FieldType.DECIMAL, scale = FieldScale.MEGABYTES).toApi("12,50"))
    }

    @Test
    fun lookupBietetNurDieWerteDesGruppenfeldsAn() {
        val alle = listOf(Auswahlwert("0", "Standard"), Auswahlwert("1", "PHP 8.2", "1"), Auswahlwert("3", "PHP 8.1", "3"))
        // The lambda passed to angeboten supplies the current form value for a field key, here
        // server_id.
        val php = WEB_DOMAIN.fields.first { it.key == "server_php_id" }.lookup!!
        // With server 1 chosen, the ungrouped entry 0 and the group-1 entry remain, and PHP 8.1 of
        // group 3 is dropped.
        assertEquals(listOf("0", "1"), php.angeboten(alle) { if (it == "server_id") "1" else null }.map { it.wert })
        // With no server chosen, only the ungrouped entry is offered.
        assertEquals(listOf("0"), php.angeboten(alle) { null }.map { it.wert })
        val vorlage = KUNDE.fields.first { it.key == "template_master" }.lookup!!
        // A lookup without a grouping field returns every value and never asks for a field, or
        // error would throw.
        assertEquals(alle, vorlage.angeboten(alle) { error("ohne Gruppenfeld nicht gefragt") })
    }

    @Test
    fun listeFiltertGruppiertSuchtUndSortiert() {
        val kunden = listOf(
            mapOf("client_id" to "1", "company_name" to "Zahnarzt Özdemir", "city" to "Köln"),
            mapOf("client_id" to "2", "company_name" to "Ärztehaus Nord", "street" to "Hauptstraße 1", "locked" to "y"),
            mapOf("client_id" to "3", "contact_firstname" to "Jörg", "contact_name" to "Müller", "city" to "Berlin"),
        )
        fun ids(wahl: ListenWahl) =
            Listen.anwenden(kunden, wahl, KUNDE::suchtexte, KUNDE.sortierungen, KUNDE.filter, KUNDE.gruppierung)
                .map { it["client_id"] }
        // Unbekannte Sortierung: die erste (Name A bis Z, Ä bei A).
        assertEquals(listOf("2", "3", "1"), ids(ListenWahl(sortierung = "weg")))
        // name_ab reverses the default order.
        assertEquals(listOf("1", "3", "2"), ids(ListenWahl(sortierung = "name_ab")))
        assertEquals(listOf("2"), ids(ListenWahl(filter = "gesperrt")))
        // Search ignores case and umlauts, so "muller" finds Müller, and one query can match name
        // and city.
        assertEquals(listOf("3"), ids(ListenWahl(suche = "muller BERLIN")))
        // ß also matches ss, so hauptstrasse finds Hauptstraße.
        assertEquals(listOf("2"), ids(ListenWahl(suche = "hauptstrasse")))
        // Typed umlauts match as well, while koln still finds Köln.
        assertEquals(listOf("1"), ids(ListenWahl(suche = "özdemir koln")))

        val sites = listOf(
            mapOf("domain_id" to "1", "domain" to "b.de", "server_name" to "web1", "ssl" to "y"),
            mapOf("domain_id" to "2", "domain" to "a.de", "server_name" to "web2", "ssl" to "n"),
            mapOf("domain_id" to "3", "domain" to "c.de", "server_name" to "web1", "ssl" to "n"),
        )
        // The groups are the server names, each listed once.
        assertEquals(listOf("web1", "web2"), Listen.gruppen(sites, WEB_DOMAIN.gruppierung))
        // Group and filter apply together: of the web1 sites only c.de has ssl "n".
        val web1ohneSsl = Listen.anwenden(
            sites, ListenWahl(gruppe = "web1", filter = "ohne_ssl"), WEB_DOMAIN::suchtexte,
            WEB_DOMAIN.sortierungen, WEB_DOMAIN.filter, WEB_DOMAIN.gruppierung,
        )
        assertEquals(listOf("c.de"), web1ohneSsl.map { it["domain"] })
    }

    /** Antwortet je Methode aus [antworten] und merkt sich die Aufrufe. */
    private class FakeSession(val antworten: (String, Map<String, JsonElement>) -> JsonElement) : SessionProvider {
        /**
         * Keeps method and parameters of every call in order.
         */
        val aufrufe = mutableListOf<Pair<String, Map<String, JsonElement>>>()
        override suspend fun call(method: String, params: Map<String, JsonElement>): JsonElement {
            aufrufe += method to params
            return antworten(method, params)
        }
    }

    @Test
    fun besitzerJeArt() = runBlocking {
        val session = FakeSession { method, params ->
            when (method) {
                "mail_domain_get" -> when (params["primary_id"]) {
                    // The whole primary_id object is compared, so only a domain sent exactly as
                    // example.de gets the array answer.
                    buildJsonObject { put("domain", "example.de") } ->
                        JsonArray(listOf(buildJsonObject { put("sys_userid", "7") }))
                    // This answer is a single object rather than an array.
                    buildJsonObject { put("domain", "admin.de") } -> buildJsonObject { put("sys_userid", "1") }
                    else -> JsonArray(emptyList())
                }
                "client_get_id" -> if (params["sys_userid"] == JsonPrimitive(7)) JsonPrimitive(3) else error("kaputt")
                else -> JsonNull
            }
        }
        val suche = Besitzersuche(session)
        // A customer record gives 0 without any call.
        assertEquals(0, suche.fuer(KUNDE, mapOf("contact_name" to "X"), null))
        // A mail domain uses its own client_id, and an empty one gives 0.
        assertEquals(5, suche.fuer(MAIL_DOMAIN, mapOf("client_id" to "5"), null))
        assertEquals(0, suche.fuer(MAIL_DOMAIN, mapOf("client_id" to ""), null))
        // None of the three lookups above asked the panel.
        assertTrue(session.aufrufe.isEmpty())

        // The address domain is lowercased and trimmed to example.de, whose sys_userid 7 leads
        // through client_get_id to client 3.
        assertEquals(3, suche.fuer(MAIL_USER, mapOf("email" to "info@Example.DE "), null))
        // A domain owned by sys_userid 1 gives 0.
        assertEquals(0, suche.fuer(MAIL_ALIAS, mapOf("source" to "x@admin.de"), null))
        // An address without a domain, or a domain the panel does not return, gives null.
        assertNull(suche.fuer(MAIL_USER, mapOf("email" to "ohne-domain"), null))
        assertNull(suche.fuer(MAIL_USER, mapOf("email" to "a@fremd.de"), null))

        // A DNS record takes its owner from the stored record's sys_userid; 8 makes client_get_id
        // throw, and like a missing stored record that gives null.
        assertEquals(3, suche.fuer(DNS_RECORD, emptyMap(), mapOf("sys_userid" to "7")))
        assertNull(suche.fuer(DNS_RECORD, emptyMap(), mapOf("sys_userid" to "8")))
        assertNull(suche.fuer(DNS_RECORD, emptyMap(), null))
    }

    @Test
    fun verzeichnisseFragenNachEinemFehlerWiederUndLassenAbbruchDurch() = runBlocking {
        // Flipped between calls, so the same directory objects can be asked again after a failure.
        var erreichbar = false
        val session = FakeSession { method, _ ->
            if (!erreichbar) throw ApiException("Panel nicht erreichbar.")
            val eintrag = if (method == "client_get") {
                buildJsonObject { put("client_id", "1"); put("company_name", "A GmbH") }
            } else {
                buildJsonObject { put("server_id", "1"); put("server_name", "web1") }
            }
            JsonArray(listOf(eintrag))
        }
        val kunden = Kundenverzeichnis(session)
        val server = ServerDirectory(session)
        // While the panel is unreachable, both directories return empty lists instead of throwing.
        assertTrue(kunden.kunden().isEmpty())
        assertTrue(server.servers().isEmpty())
        erreichbar = true
        // Once the panel is reachable they load, so the empty result after the failure was not
        // kept.
        assertEquals(listOf("A GmbH"), kunden.kunden().map { it.name })
        assertEquals(listOf("web1"), server.servers().map { it.name })

        val abbruch = FakeSession { _, _ -> throw CancellationException("abgebrochen") }
        // Cancellation is not swallowed like other failures; it reaches the caller.
        assertThrows(CancellationException::class.java) { runBlocking { Kundenverzeichnis(abbruch).kunden() } }
        assertThrows(CancellationException::class.java) { runBlocking { ServerDirectory(abbruch).servers() } }
        // The method body is runBlocking, whose last expression becomes the return value; Unit
        // keeps the test method returning nothing, as JUnit requires.
        Unit
    }

    @Test
    fun dnsRecordParameter() {
        val zone = mapOf("id" to "4", "server_id" to "2", "origin" to "example.de.")
        // forCreate takes zone and server_id from the zone and ignores the form's 9s.
        assertEquals(
            mapOf("type" to "A", "name" to "www", "zone" to "4", "server_id" to "2"),
            DnsRecordParams.forCreate(mapOf("type" to "A", "name" to "www", "zone" to "9", "server_id" to "9"), zone),
        )
        // Without a zone, both are sent as empty text.
        assertEquals(mapOf("type" to "A", "zone" to "", "server_id" to ""), DnsRecordParams.forCreate(mapOf("type" to "A"), null))
        val alt = mapOf("id" to "11", "type" to "MX", "zone" to "6")
        // forUpdate keeps type and zone from the stored record, and a zone whose id is blank does
        // not replace them; the stored id is not sent.
        assertEquals(mapOf("data" to "mx.example.de.", "type" to "MX", "zone" to "6"),
            DnsRecordParams.forUpdate(mapOf("data" to "mx.example.de."), alt, mapOf("id" to " ")))
        // With a zone, its id 4 replaces the stored zone 6, while the form's type TXT wins over
        // the stored MX.
        assertEquals(mapOf("type" to "TXT", "zone" to "4"), DnsRecordParams.forUpdate(mapOf("type" to "TXT"), alt, zone))
    }
}
