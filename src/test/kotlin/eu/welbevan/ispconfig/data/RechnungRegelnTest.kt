/*
 * Checks the invoice rules with literal values and no shared state. Money text is parsed and
 * formatted by Geld, and the amounts of a Position are derived and rounded by Geld.summen.
 * PositionsEingabe builds the request parameters, RechnungsRepository maps raw text fields into
 * list and detail entries, and RechnungenViewModel builds the PDF file name. Most money checks use
 * assertEquals, so the BigDecimal scale must match as well as the value.
 */
package eu.welbevan.ispconfig.data

import eu.welbevan.ispconfig.ui.RechnungenViewModel
import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Geld-, Positions- und Abbildungsregeln der Rechnungen. */
class RechnungRegelnTest {

    /**
     * BigDecimal(String) keeps the scale as written, so bd("12.50") and bd("12.5") are not equal
     * under assertEquals.
     */
    private fun bd(s: String) = BigDecimal(s)

    @Test
    fun geldEingabeAusUndFormat() {
        // Geld.eingabe is expected to accept a comma decimal, dots as thousands separators with
        // surrounding blanks, and a dot decimal.
        assertEquals(bd("1.5"), Geld.eingabe("1,5"))
        assertEquals(bd("1234.56"), Geld.eingabe(" 1.234,56 "))
        assertEquals(bd("12.5"), Geld.eingabe("12.5"))
        // Nine integer digits and four fraction digits are still accepted; the next line shows ten
        // integer digits or five fraction digits are not.
        assertEquals(bd("123456789.1234"), Geld.eingabe("123456789,1234"))
        // Empty text, letters, an exponent, too many digits and a second comma all give null;
        // assertNull gets the input as its failure message.
        listOf("", "abc", "1e3", "1,23456", "1234567890", "1,2,3").forEach { assertNull(it, Geld.eingabe(it)) }

        // Geld.aus reads panel text in dot notation and keeps its scale; comma text and null both
        // give ZERO rather than null.
        assertEquals(bd("12.50"), Geld.aus("12.50"))
        assertEquals(BigDecimal.ZERO, Geld.aus("1,5"))
        assertEquals(BigDecimal.ZERO, Geld.aus(null))

        // Formatting rounds half up to two places with German grouping, so 1234.565 shows as
        // 1.234,57 and 0.125 as 0,13.
        assertEquals("1.234,57 €", Geld.format(bd("1234.565")))
        assertEquals("0,13 €", Geld.format(bd("0.125")))
        assertEquals("-3,00 €", Geld.format(bd("-3")))
        // Only the date part of the timestamp is kept, reordered to day.month.year.
        assertEquals("05.03.2024", Geld.datum("2024-03-05 10:00:00"))
    }

    @Test
    fun positionUndSummen() {
        val p = Position("1", bd("2"), bd("9.99"), bd("19"), "Hosting", "")
        // 2 × 9.99 = 19.98 with scale 2, so plain equality holds.
        assertEquals(bd("19.98"), p.netto)
        // 19.98 × 19 % = 3.7962 is unrounded; compareTo ignores scale.
        assertEquals(0, bd("3.7962").compareTo(p.steuer))
        assertEquals(0, bd("23.7762").compareTo(p.brutto))

        // Netto und brutto werden gerundet (HALF_UP), die Steuer ist die Differenz.
        val klein = Position("2", bd("1"), bd("0.004"), bd("25"), "Kleinstbetrag", "")
        // Netto 0.004 rounds to 0.00, brutto 0.004 × 1.25 = 0.005 rounds half up to 0.01, so the
        // tax is 0.01 − 0.00 = 0.01, not 0.001 rounded.
        assertEquals(Summen(bd("0.00"), bd("0.01"), bd("0.01")), Geld.summen(listOf(klein)))
        // Gerundet wird die Summe der ungerundeten Positionen, nicht jede Position.
        val halb = Position("3", bd("1"), bd("0.005"), bd("7"), "Rest", "")
        // Netto is 19.98 + 0.005 = 19.985 → 19.99, and brutto is 23.7762 + 0.00535 = 23.78155 →
        // 23.78, so the tax is 3.79. Rounding each position first would give 23.78 + 0.01 = 23.79.
        assertEquals(Summen(bd("19.99"), bd("3.79"), bd("23.78")), Geld.summen(listOf(p, halb)))
        // An empty list gives zeros at scale 2, which assertEquals requires.
        assertEquals(Summen(bd("0.00"), bd("0.00"), bd("0.00")), Geld.summen(emptyList()))
    }

    @Test
    fun positionsEingabeParams() {
        // 1E+2 must be sent as "100", which is plain text without an exponent. A gross price sets
        // the flag to "y", and SteuerWahl.Auto sends vat=auto with no rate id.
        val auto = PositionsEingabe(bd("1.5"), bd("1E+2"), true, SteuerWahl.Auto, "Wartung").params()
        assertEquals("1.5", auto.text("quantity"))
        assertEquals("100", auto.text("price"))
        assertEquals("Wartung", auto.text("description"))
        assertEquals("y", auto.text("_price_includes_vat"))
        assertEquals("auto", auto.text("vat"))
        assertFalse("invoice_vat_rate_id" in auto)

        // SteuerWahl.Fest sends its id as invoice_vat_rate_id and leaves out vat, so the two keys
        // never appear together.
        val fest = PositionsEingabe(bd("2"), bd("9.99"), false, SteuerWahl.Fest("3"), "Domain").params()
        assertEquals("n", fest.text("_price_includes_vat"))
        assertEquals("3", fest.text("invoice_vat_rate_id"))
        assertFalse("vat" in fest)
    }

    /**
     * A missing key makes the cast throw, so the test fails with an exception rather than an
     * assertion message.
     */
    private fun JsonObject.text(k: String) = (get(k) as JsonPrimitive).content

    @Test
    fun rechnungsAbbildung() {
        // Every value is text, as in a panel record; the all-zero payment date stands for unpaid
        // and becomes an empty zahlungsdatum.
        val basis = mapOf(
            "invoice_id" to "7", "invoice_number" to "RE-2024-0007", "invoice_date" to "2024-05-02",
            "client_id" to "4", "company_name" to "Muster GmbH", "contact_name" to "Erika Muster",
            "street" to "Hauptstr. 1", "zip" to "12345", "city" to "Berlin", "invoice_amount" to "119.00",
            "status_printed" to "y", "status_sent" to "y", "status_paid" to "n", "status_irrecoverable" to "y",
            "payment_date" to "0000-00-00",
        )
        val kurz = RechnungsRepository.kurz(basis)
        assertEquals("Muster GmbH", kurz.kunde)
        assertEquals(bd("119.00"), kurz.betrag)
        // Each status flag is true only for "y"; this printed invoice is expected not to be a
        // draft.
        assertTrue(kurz.gedruckt && kurz.versandt && !kurz.bezahlt && kurz.uneinbringlich && !kurz.entwurf)
        // An empty company name falls back to the contact name.
        assertEquals("Erika Muster", RechnungsRepository.kurz(basis + ("company_name" to "")).kunde)

        val firma = RechnungsRepository.rechnung(basis, emptyList())
        assertEquals("Muster GmbH", firma.kunde)
        // With a company, the contact name forms the first address line, followed by the street
        // and then zip and city.
        assertEquals("Erika Muster\nHauptstr. 1\n12345 Berlin", firma.anschrift)
        assertEquals("", firma.zahlungsdatum)

        val person = RechnungsRepository.rechnung(
            basis + mapOf("company_name" to "", "zip" to "", "status_paid" to "y", "payment_date" to "2024-06-01"),
            emptyList(),
        )
        assertEquals("Erika Muster", person.kunde)
        // Without a company, the name is the customer and is not repeated in the address; an empty
        // zip leaves the city without a leading blank.
        assertEquals("Hauptstr. 1\nBerlin", person.anschrift)
        assertEquals("2024-06-01", person.zahlungsdatum)
        assertTrue(person.bezahlt)
        // A missing status key counts as not printed.
        assertFalse(RechnungsRepository.rechnung(basis - "status_printed", emptyList()).gedruckt)
    }

    @Test
    fun pdfName() {
        // Every character other than letters, digits, hyphen and underscore becomes an underscore;
        // the next lines show both are kept.
        assertEquals("RE_17_a.pdf", RechnungenViewModel.pdfName("RE/17 a"))
        assertEquals("RE-2024_0007.pdf", RechnungenViewModel.pdfName("RE-2024_0007"))
        // An empty number falls back to a fixed name.
        assertEquals("rechnung.pdf", RechnungenViewModel.pdfName(""))
        // Dots, the slash and the non-ASCII ü each become one underscore, so no path part
        // survives.
        assertEquals("___Gr_.pdf", RechnungenViewModel.pdfName("../Grü"))
    }
}
