/*
 * Tests DomainRepository against a Panel that answers every call with one fixed JSON text and
 * records the parameters sent. The cases cover how search and offer answers are read when values
 * are missing, null or malformed, which filter the order list sends, the texts for terms and
 * states, and that sorting search results by price puts entries without a price last.
 */
package eu.welbevan.ispconfig.data

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regeln unter Domainsuche und -bestellung: Lesen der Panel-Antworten, Texte, Preis-Sortierung der Suche. */
class DomainRegelnTest {
    /** Antwortet auf jeden Aufruf mit [antwort] und merkt sich die gesendeten Parameter. */
    private class Panel(private val antwort: String) : SessionProvider {
        /**
         * Overwritten on every call, so it holds only the parameters of the last one.
         */
        var gesendet: Map<String, JsonElement> = emptyMap()

        override suspend fun call(method: String, params: Map<String, JsonElement>): JsonElement {
            gesendet = params
            return Json.parseToJsonElement(antwort)
        }
    }

    /**
     * runBlocking runs the suspend block on a fresh DomainRepository over the given panel and
     * returns its result.
     */
    private fun <T> mit(panel: Panel, aufruf: suspend DomainRepository.() -> T): T = runBlocking { DomainRepository(panel).aufruf() }

    private fun <T> mit(antwort: String, aufruf: suspend DomainRepository.() -> T): T = mit(Panel(antwort), aufruf)

    @Test
    fun sucheLiestFehlendeUndKaputteWerteAlsNullNichtNull() {
        val s = mit(
            """{"retry_after": "bald", "ergebnisse": [
                {"domain": "xn--bckerei-9wa.de", "domain_utf8": "bäckerei.de", "status": "frei", "angeboten": "true",
                 "verkaufspreis_netto": null, "laufzeit_monate": "x"},
                {"domain": "a.eu", "status": "rate_limited", "angeboten": true, "verkaufspreis_netto": "9,90", "einkaufspreis": ""},
                {"domain": "a.com", "status": "frei", "angeboten": true, "verkaufspreis_netto": "0", "laufzeit_monate": 24},
                {"domain": "a.io", "status": "kaputt"},
                "kein Objekt"
            ]}""",
        ) { suche("a", listOf("de")) }
        // "bald" is not a number, so retryAfter falls back to 0.
        assertEquals(0, s.retryAfter)
        // The string entry is skipped, so the four objects remain in their order.
        val (de, eu, com, io) = s.ergebnisse
        assertEquals(4, s.ergebnisse.size)
        // rate_limited maps to WARTET and the unknown state "kaputt" to UNBEKANNT.
        assertEquals(listOf(Verfuegbarkeit.FREI, Verfuegbarkeit.WARTET, Verfuegbarkeit.FREI, Verfuegbarkeit.UNBEKANNT), s.ergebnisse.map { it.verfuegbarkeit })
        assertEquals("bäckerei.de", de.anzeige)
        assertTrue(de.angeboten)
        assertNull(de.netto)
        assertNull(de.laufzeitMonate)
        // The string "true" still counts as offered, but without a net price this domain cannot be
        // ordered; the a.com entry shows that a price of 0 is enough.
        assertFalse(de.bestellbar)
        assertEquals("a.eu", eu.anzeige)
        // "9,90" with a decimal comma is not read as a price, and an empty purchase price is null
        // as well.
        assertNull(eu.netto)
        assertNull(eu.einkauf)
        assertEquals(BigDecimal("0"), com.netto)
        assertEquals(24, com.laufzeitMonate)
        assertTrue(com.bestellbar)
        assertFalse(io.angeboten)
        // An answer of false yields an empty search with retryAfter 0.
        assertEquals(Suche(emptyList(), 0), mit("false") { suche("a", listOf("de")) })
    }

    @Test
    fun angebotOhneTokenOderPreisIstEinFehler() {
        val optionen = BestellOptionen("1", "3", mail = false, web = false, db = true)
        // Each of these lacks the token or the net price, has an unreadable gross price, or is no
        // object at all, and must throw ApiException.
        listOf(
            """{"verkaufspreis_netto": "9.90", "verkaufspreis_brutto": "11.78"}""",
            """{"token": "t", "verkaufspreis_brutto": "11.78"}""",
            """{"token": "t", "verkaufspreis_netto": "9.90", "verkaufspreis_brutto": "abc"}""",
            "false",
        ).forEach { antwort -> assertThrows(ApiException::class.java) { mit(antwort) { angebot("a.de", optionen) } } }
        val panel = Panel("""{"token": "t", "verkaufspreis_netto": "9.90", "verkaufspreis_brutto": "11.78", "mwst_satz": null, "gueltig_sekunden": ""}""")
        val a = mit(panel) { angebot("a.de", optionen) }
        // An empty validity falls back to 600 seconds and the missing term to 12 months; a null
        // VAT rate stays null.
        assertEquals(600, a.gueltigSekunden)
        assertEquals(12, a.laufzeitMonate)
        assertNull(a.mwstSatz)
        // Eine Datenbank verlangt die Website mit.
        assertEquals("""{"server_id":"3","mail":false,"web":true,"db":true}""", panel.gesendet["options"].toString())
    }

    @Test
    fun bestellauswahlGehtAnDomainOrderGet() {
        val panel = Panel("""[{"id": 7, "domain": "a.de", "status": "failed", "created_at": null}, 3]""")
        val liste = mit(panel) { bestellungen(suche = " weber ", sortierung = BestellSortierung.KUNDE, filter = BestellFilter.PROBLEME) }
        // The search text is trimmed, the sort is sent as "kunde", and PROBLEME sends the two
        // states failed and rejected joined by a comma.
        assertEquals("""{"limit":50,"suche":"weber","sortierung":"kunde","status":"failed,rejected"}""", panel.gesendet["filter"].toString())
        // The bare number 3 is skipped and missing fields become empty strings; the numeric id 7
        // is kept as text and the domain fills two fields.
        assertEquals(listOf(Bestellung("7", "a.de", "a.de", "", "", "failed", "", "", "")), liste)
        mit(panel) { bestellungen(suche = "  ") }
        // A blank search is left out, and without arguments the sort is neueste with no status
        // filter.
        assertEquals("""{"limit":50,"sortierung":"neueste"}""", panel.gesendet["filter"].toString())
        // An object instead of an array yields an empty list.
        assertEquals(emptyList<Bestellung>(), mit("{}") { bestellungen() })
    }

    @Test
    fun laufzeitUndStatusTexte() {
        // 12 and 24 become whole years, 18 and 0 stay months, and null gives an empty text.
        assertEquals(listOf("", "1 Jahr", "2 Jahre", "18 Monate", "0 Monate"), listOf(null, 12, 24, 18, 0).map(DomainText::laufzeit))
        // Known states are translated, and an unknown one passes through unchanged.
        assertEquals(listOf("aktiv", "fehlgeschlagen", "neu_im_panel"), listOf("active", "failed", "neu_im_panel").map(DomainText::status))
    }

    @Test
    fun preisSortierungStelltDomainsOhnePreisNachHinten() {
        fun e(domain: String, netto: String?) =
            SuchErgebnis(domain, domain, "", Verfuegbarkeit.FREI, true, netto?.toBigDecimal(), 12, "", null, "")
        val liste = listOf(e("a.org", "16.90"), e("a.io", null), e("a.de", "9.90"), e("a.com", "14.90"))
        fun sortiert(id: String?) =
            Listen.anwenden(liste, ListenWahl(sortierung = id), { listOf(it.anzeige) }, SuchListe.sortierungen).map { it.domain }
        // Ascending by net price with a.io, which has no price, last; without a sort id the input
        // order stays.
        assertEquals(listOf("a.de", "a.com", "a.org", "a.io"), sortiert("preis"))
        assertEquals(liste.map { it.domain }, sortiert(null))
    }
}
