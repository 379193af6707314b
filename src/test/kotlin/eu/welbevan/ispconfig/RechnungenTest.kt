/*
 * Walks invoices through the UI: the open list, a draft for one customer, adding, editing and
 * removing items, closing, sending, marking as paid, and the PDF with its share intent. The draft
 * helper is the common start: it unlocks the app, checks the open list and its total, and opens an
 * empty draft for one customer. The amounts the tests wait for are totals that follow from the
 * entered items. A further test holds back billing_invoice_get to check that a late invoice answer
 * does not replace the invoice opened after it.
 */
package eu.welbevan.ispconfig

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import eu.welbevan.ispconfig.data.Geld
import eu.welbevan.ispconfig.ui.RechnungenViewModel
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Rechnungen durch die App gegen den Stand-in: Liste, Entwurf, Positionen, Abschluss, Versand, Zahlung, PDF. */
class RechnungenTest : AppTest() {
    /**
     * With substring true the text only needs to be contained, for rows whose label carries more
     * than the given words.
     */
    private fun klick(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performClick()

    /**
     * Replaces the text rather than appending it, so a field that already holds a value ends up
     * with exactly the given text.
     */
    private fun eingeben(feld: String, text: String) = rule.onNodeWithText(feld).performScrollTo().performTextReplacement(text)

    /** Kunden → Rechnungen (die offenen) → Abrechnen → Thomas Weber: ein leerer Entwurf. */
    private fun entwurfFuerWeber() {
        entsperren()
        rule.onNodeWithText("Kunden").performClick()
        rule.onNodeWithText("Rechnungen").performClick()
        // Offen sind RE-2025-1001 (202,30 €) und RE-2025-1003 (68,07 €); die bezahlte fehlt.
        warteAuf("2 offen, zusammen 270,37 €")
        rule.onNodeWithText("RE-2025-1001").assertExists()
        rule.onNodeWithText("RE-2025-1002").assertDoesNotExist()
        rule.onNodeWithContentDescription("Abrechnen").performClick()
        warteAuf("Thomas Weber · 10002")
        // Searching narrows the customer list to the one entry clicked next.
        eingeben("Kunde suchen", "weber")
        klick("Thomas Weber · 10002")
        warteAuf("Noch keine Positionen.")
    }

    @Test
    fun rechnungVomEntwurfBisZumPdf() {
        entwurfFuerWeber()

        // Eine Position aus der Vorlage, eine von Hand mit Dezimalkomma.
        klick("Position hinzufügen")
        eingeben("Vorlage suchen", "support")
        warteAuf("Support (Stunde)")
        klick("Support (Stunde)", substring = true)
        eingeben("Menge *", "2")
        klick("Hinzufügen")
        // 202,30 € is the gross total of the template item at 2 units; at 19 % this comes from
        // 170,00 € net.
        warteAuf("202,30 €")
        klick("Position hinzufügen")
        eingeben("Beschreibung *", "Einrichtung")
        eingeben("Menge *", "1,5")
        eingeben("Preis netto", "10,50")
        klick("Ermäßigt 7 % (7 %)")
        klick("Hinzufügen")
        // 1,5 × 10,50 = 15,75 net, plus 7 % gives 16,85; added to 202,30 this makes 219,15 gross,
        // and the net total is 170,00 + 15,75 = 185,75.
        warteAuf("219,15 €")
        rule.onNodeWithText("185,75 €").assertExists()

        // Bearbeiten: 2 statt 1,5, der Preis brutto (11,235 € = 10,50 € netto); Entfernen: Support.
        klick("Einrichtung")
        rule.onNodeWithText("1,5").assertExists()
        eingeben("Menge *", "2")
        klick("Preis enthält MwSt.")
        eingeben("Preis brutto", "11,235")
        klick("Speichern")
        // 2 × 10,50 = 21,00 net, plus 7 % gives 22,47, so the gross total is 202,30 + 22,47 =
        // 224,77.
        warteAuf("224,77 €")
        // Index 0 is the template item, because it was added first; the wait then confirms that
        // its description is gone.
        rule.onAllNodesWithContentDescription("Position entfernen")[0].performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Support je Stunde").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Position entfernt.").assertExists()
        // Only the edited item remains, so the net and gross totals are its own 21,00 and 22,47.
        rule.onNodeWithText("21,00 €").assertExists()
        rule.onNodeWithText("22,47 €").assertExists()

        // Abschließen, mit Vorlage senden, als bezahlt markieren.
        val nummer = "RE-${LocalDate.now().year}-1004"
        klick("Abschließen")
        warteAuf("Abgeschlossen.")
        // The closed invoice carries the number built above, the current year followed by 1004,
        // shown with a trailing separator.
        warteAuf("$nummer · ")
        klick("An thomas@weber-privat.de senden")
        rule.onNodeWithText("Rechnung (kurz)").performClick()
        rule.onNodeWithText("Senden").performClick()
        warteAuf("Gesendet.")
        warteAuf("versandt")
        klick("Als bezahlt markieren")
        warteAuf("Als bezahlt markiert.")
        // The paid date is today's ISO date formatted with Geld.datum.
        warteAuf("bezahlt am ${Geld.datum(LocalDate.now().toString())}")

        // Das PDF liegt unter dem Namen aus pdfName im Cache und lässt sich teilen.
        klick("PDF ansehen")
        warteAuf("Teilen")
        // Seiten oder, wo das Gerät (Robolectric) nicht rendern kann, der Hinweis darauf.
        rule.waitUntil(10_000) {
            listOf("Seite 1", "lassen sich hier nicht anzeigen").any {
                rule.onAllNodes(hasContentDescription(it) or hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // The file must lie in the cache's rechnungen folder under RechnungenViewModel.pdfName;
        // reading it as ISO-8859-1 maps each byte to one char, so the %PDF header can be compared.
        val datei = File(app.cacheDir, "rechnungen/${RechnungenViewModel.pdfName(nummer)}")
        assertTrue(datei.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        rule.onNodeWithText(nummer).assertExists()
        rule.onNodeWithText("Teilen", substring = true).performClick()
        // Sharing starts a chooser whose EXTRA_INTENT holds the actual share intent; that intent's
        // stream URI must point at the same file through the content authority shown.
        val auswahl = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, auswahl.action)
        // The untyped getParcelableExtra is deprecated on newer API levels, so the warning is
        // suppressed here and for the next assertion.
        @Suppress("DEPRECATION")
        val teilen = auswahl.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(
            Uri.parse("content://eu.welbevan.ispconfig.files/rechnungen/${datei.name}"),
            teilen.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
        )

        // Zurück zur Liste: offen bleibt es bei zweien, unter "Alle" steht sie als bezahlt.
        rule.onNodeWithContentDescription("Zurück").performClick()
        // Two steps back lead from the PDF view through the invoice to the list.
        rule.onNodeWithContentDescription("Zurück").performClick()
        warteAuf("2 offen, zusammen 270,37 €")
        // The new invoice is paid, so the open view leaves it out while "Alle" lists it with its
        // paid date.
        rule.onNodeWithText(nummer).assertDoesNotExist()
        rule.onNodeWithText("Alle").performClick()
        warteAuf(nummer)
        rule.onNodeWithText("${Geld.datum(LocalDate.now().toString())} · bezahlt").assertExists()
    }

    @Test
    fun eineSpaeteRechnungErsetztNichtDieGeoeffnete() {
        entsperren()
        rule.onNodeWithText("Kunden").performClick()
        rule.onNodeWithText("Rechnungen").performClick()
        warteAuf("RE-2025-1003")
        // From here on the single-invoice call is held, so the first invoice's answer arrives only
        // after the second one is open.
        val spaet = panel.anhalten("billing_invoice_get")
        klick("RE-2025-1001")
        rule.onNodeWithContentDescription("Zurück").performClick()
        warteAuf("RE-2025-1003")
        klick("RE-2025-1003")
        // This address belongs to the second invoice, which shows it is open before the held
        // answer is released.
        warteAuf("buero@hofmann-architekten.de")
        spaet.countDown()
        bleibtWeg("RE-2025-1001")
    }

    @Test
    fun eineMengeOhneZahlWirdAbgewiesenUndNichtGesendet() {
        entwurfFuerWeber()
        klick("Position hinzufügen")
        eingeben("Beschreibung *", "Einrichtung")
        eingeben("Menge *", "zwei")
        klick("Hinzufügen")
        // Matched as a substring, since the message may carry more text around these words.
        rule.onNodeWithText("Menge ist keine Zahl", substring = true).assertExists()
        klick("Abbrechen")
        // After cancelling, the draft still has no items, so the rejected quantity was never sent.
        warteAuf("Noch keine Positionen.")
        // Die Meldung des Panels bleibt nach dem Neuladen stehen.
        klick("Abschließen")
        warteAuf("Die Rechnung hat keine Positionen.")
    }
}
