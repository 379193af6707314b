/*
 * Drives the mail, DNS, web and customer screens through the Compose UI against the panel that
 * AppTest provides, and calls entsperren before every test. Small helpers wrap the recurring
 * steps: finding a form field by label inside the scrollable form, opening a section's list and
 * its create button, saving, and polling a lazy list until a text can be scrolled into view. Two
 * tests hold back one panel method with panel.anhalten, move on to a second item, then release the
 * held call with countDown and check that the first item's data does not appear.
 */
package eu.welbevan.ispconfig

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import eu.welbevan.ispconfig.ui.RechnungenViewModel
import org.junit.Before
import org.junit.Test

/** Mail, DNS, Websites und Kunden durch die App gegen den Panel-Stand-in. */
class ObjekteTest : AppTest() {

    /**
     * Runs before each test, so every test starts from the same screen after entsperren.
     */
    @Before
    fun start() = entsperren()

    /** Ein Formularfeld (im scrollbaren Formular, nicht etwa die Leiste unten). */
    private fun feld(label: String): SemanticsNodeInteraction =
        rule.onNode(hasText(label) and hasAnyAncestor(hasScrollAction())).performScrollTo()

    /**
     * Text input appends to whatever the field already holds, so it only suits empty fields; the
     * tests below use performTextReplacement to edit existing values.
     */
    private fun eingeben(label: String, text: String) = feld(label).performTextInput(text)

    private fun waehle(label: String, option: String) {
        // Opening the dropdown first makes its options appear; the option is then picked by its
        // plain text, so that text must match exactly one node at that moment.
        feld(label).performClick()
        rule.onNodeWithText(option).performClick()
    }

    private fun neu(bereich: String, liste: String) {
        rule.onNodeWithText(bereich).performClick()
        rule.onNodeWithText(liste).performClick()
        // Waiting for idle lets the list screen settle before the create button is looked up by
        // its content description.
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Neu anlegen").performClick()
    }

    private fun speichern() = rule.onNodeWithText("Speichern").performScrollTo().performClick()

    /** Wartet auf einen Text in der (faulen) Liste und rollt zu ihm. */
    private fun inListe(text: String): SemanticsNodeInteraction {
        // Polls for up to 10 seconds: performScrollToNode throws while no loaded item matches, and
        // runCatching turns that into false, so the wait keeps retrying.
        rule.waitUntil(10_000) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        // Looked up only after the scroll succeeded, so the node is on screen; actions on it fail
        // if the text matches more than one node.
        return rule.onNodeWithText(text)
    }

    @Test
    fun mailDomainAnlegenUndInDerListeLesen() {
        neu("Mail", "Mail-Domains")
        eingeben("Domain", "neu-mail.de")
        // Der einzige Mailserver ist vorgewählt.
        warteAuf("mail1.example.net")
        speichern()
        inListe("neu-mail.de")
    }

    @Test
    fun dnsRecordInDerZoneAnlegenUndAendern() {
        rule.onNodeWithText("DNS").performClick()
        // Tapping a zone opens its records; the awaited value shows they have loaded before a new
        // record is created.
        inListe("baeckerei-schmidt.de.").performClick()
        warteAuf("mail1.example.net.")
        rule.onNodeWithContentDescription("Neu anlegen").performClick()
        waehle("Typ", "A")
        eingeben("Name", "shop")
        eingeben("Wert", "192.0.2.55")
        speichern()
        inListe("192.0.2.55").performClick()
        // Replacement rather than input, because the field already holds the old address.
        feld("Wert").performTextReplacement("192.0.2.56")
        speichern()
        inListe("192.0.2.56")
        // The old value must be gone, which shows the save updated the record instead of adding a
        // second one.
        rule.onNodeWithText("192.0.2.55").assertDoesNotExist()
        // DNS in der Zone angetippt zeigt die Zonen.
        rule.onNodeWithText("DNS").performClick()
        inListe("baeckerei-schmidt.de.")
    }

    @Test
    fun eineSpaeteZoneFuelltNichtDieGeoeffnete() {
        rule.onNodeWithText("DNS").performClick()
        // From here on the zone-records call is held; the first zone is opened and left again, so
        // its answer can only arrive after the second zone is on screen.
        val spaet = panel.anhalten("dns_rr_get_all_by_zone")
        inListe("baeckerei-schmidt.de.").performClick()
        rule.onNodeWithContentDescription("Zurück").performClick()
        inListe("hofmann-architekten.de.").performClick()
        warteAuf("192.0.2.30")
        // The held answer is released last; bleibtWeg then checks that the value expected only
        // from the earlier zone never shows in the open one.
        spaet.countDown()
        bleibtWeg("192.0.2.10")
    }

    @Test
    fun websiteMitPhpVersionIhresServers() {
        neu("Web", "Websites anlegen")
        eingeben("Domain", "neu-shop.de")
        // The server is chosen before the PHP field is opened, because that field offers only the
        // versions grouped under the chosen server.
        waehle("Server", "web1.example.net")
        feld("PHP-Version").performClick()
        // Nur die Versionen von web1; PHP 8.1 liegt auf web2.
        rule.onNodeWithText("PHP 8.1").assertDoesNotExist()
        rule.onNodeWithText("PHP 8.3").performClick()
        speichern()
        inListe("neu-shop.de")
        // The list row joins the server name and the PHP version with a middle dot.
        inListe("web1.example.net · PHP 8.3")
        // Wieder geöffnet zeigt das Feld den Namen der Version.
        inListe("neu-shop.de").performClick()
        feld("PHP 8.3")
        feld("Aus schaltet auch Let's Encrypt aus.")
    }

    @Test
    fun pflichtfeldUndFormatHaltenDasSpeichernAuf() {
        neu("Web", "Websites anlegen")
        // Two rules fail at once, since the domain carries a scheme and no server is chosen, so
        // both messages must be visible after a single save attempt.
        eingeben("Domain", "http://shop.de")
        speichern()
        rule.onNodeWithText("Domain: eine Domain wie example.de, ohne http:// und ohne Pfad.").assertExists()
        rule.onNodeWithText("Server: bitte ausfüllen.").assertExists()
        feld("Domain").performTextReplacement("shop.de")
        waehle("Server", "web2.example.net")
        speichern()
        inListe("shop.de")
    }

    @Test
    fun kundeAendernUndAbrechnen() {
        rule.onNodeWithText("Kunden").performClick()
        // Der Eintrag im Kundenmenü, nicht der in der Leiste unten.
        rule.onNode(hasText("Kunden") and hasClickAction() and !isSelectable()).performClick()
        inListe("Bäckerei Schmidt GmbH").performClick()
        feld("Ort").performTextReplacement("Lübeck")
        speichern()
        inListe("Nr. 10001 · Lübeck · Anna Schmidt").performClick()
        rule.onNodeWithText("Abrechnen").performScrollTo().performClick()
        // Die Rechnungen dieses Kunden: der Bereich ist offen und nach ihm gefiltert.
        val rechnungen = ViewModelProvider(rule.activity)[RechnungenViewModel::class.java]
        // Waits up to 10 seconds until the section is active and its customer has id 1.
        rule.waitUntil(10_000) { rechnungen.state.value.let { it.aktiv && it.kunde?.id == "1" } }
        rule.onNodeWithText("Rechnungen").assertExists()
    }
}
