package eu.welbevan.ispconfig

import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import eu.welbevan.ispconfig.data.SecureStore
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** Domains suchen, bestellen und die Bestellungen ansehen, durch die App gegen den Stand-in. */
class DomainTest : AppTest() {
    private fun klick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun zahl(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Rollt die Liste, bis ein Knoten mit [text] gezeigt wird. */
    private fun zeige(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    private fun weg(text: String) = rule.waitUntil(5_000) { zahl(text) == 0 }

    private fun zurueck() = rule.onNodeWithContentDescription("Zurück").performClick()

    /** Entsperrt, öffnet Web → Domains bestellen und sucht [name] mit den vorgewählten Endungen, [um] umgeschaltet. */
    private fun suchen(name: String, vararg um: String) {
        entsperren()
        rule.onNodeWithText("Web").performClick()
        rule.onNodeWithText("Domains bestellen").performClick()
        rule.onNodeWithText("Domainname").performTextInput(name)
        um.forEach { rule.onNodeWithText(".$it").performClick() }
        rule.onNodeWithText("Verfügbarkeit prüfen").performClick()
        warteAuf("$name.eu")
    }

    /** Wählt in den Optionen Bäckerei Schmidt und web1 (die Server kommen nach den Kunden) und holt das Angebot. */
    private fun angebot() {
        warteAuf("web1.example.net")
        klick("Bäckerei Schmidt GmbH · 10001")
        klick("web1.example.net")
        klick("Angebot einholen")
        warteAuf("Preis brutto")
    }

    @Test
    fun suchenBestellenUndBestellungenFiltern() {
        suchen("beispiel", "com")
        assertEquals(1, zahl("vergeben"))
        // Vergebenes öffnet nichts.
        rule.onNodeWithText("beispiel.de").performClick()
        rule.onNodeWithText("beispiel.eu").performClick()
        angebot()
        rule.onNodeWithText("11,78 € je 1 Jahr").assertIsDisplayed()
        klick("Ich bestelle beispiel.eu kostenpflichtig für 11,78 € brutto je 1 Jahr.")
        klick("Kostenpflichtig bestellen")
        entsperren()
        warteAuf("Status: aktiv")
        rule.onNodeWithText("Bestellungen und Kündigung").performClick()
        warteAuf("hofmann-arch.net")
        rule.onNodeWithText("beispiel.eu").assertIsDisplayed()
        rule.onNodeWithText("Aktiv").performClick()
        weg("hofmann-arch.net")
        rule.onNodeWithText("weber-privat.de").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextInput("beisp")
        ShadowLooper.idleMainLooper(400, MILLISECONDS)
        weg("weber-privat.de")
        rule.onNodeWithText("beispiel.eu").assertIsDisplayed()
        // Zurück: von den Bestellungen zur Suche, von der Suche aus dem Bereich.
        zurueck()
        rule.onNodeWithText("Verfügbarkeit prüfen").assertIsDisplayed()
        // Ein voller Name wird genau so geprüft, ohne die Endungen.
        rule.onNodeWithText("Domainname").performTextReplacement("muster.de")
        rule.onNodeWithText("Verfügbarkeit prüfen").performClick()
        weg("beispiel.com")
        assertEquals(1, zahl("vergeben"))
        zurueck()
        rule.onNodeWithText("Domains bestellen").assertIsDisplayed()
    }

    @Test
    fun abgebrochenesEntsperrenBestelltNichtsUndOhneAntwortFragtDasErgebnisNach() {
        suchen("muster")
        rule.onNodeWithText("muster.eu").performClick()
        angebot()
        // Zurück zu den Optionen (Kunde und Server neu wählen) und das Angebot erneut holen.
        zurueck()
        angebot()
        klick("Ich bestelle muster.eu kostenpflichtig für 11,78 € brutto je 1 Jahr.")
        klick("Kostenpflichtig bestellen")
        rule.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen")
        warteAuf("Nicht bestellt: Entsperren abgebrochen.")
        // Keine Antwort: die Adresse zeigt auf einen geschlossenen Port.
        val store = SecureStore(app)
        store.baseUrl = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        klick("Kostenpflichtig bestellen")
        entsperren()
        warteAuf("Keine Antwort vom Server")
        store.baseUrl = adresse
        klick("Ergebnis abfragen")
        // Dasselbe Token, zum ersten Mal eingelöst: weder der Abbruch noch der Versuch ohne Antwort hat bestellt.
        warteAuf("Status: aktiv")
        assertEquals(0, zahl("schon eingelöst"))
        zurueck()
        rule.onNodeWithText("Verfügbarkeit prüfen").assertIsDisplayed()
    }

    @Test
    fun nachDerWartezeitDesRegistrarsSuchtDieAppDenRestNur_inDerSuche() {
        // Sechs Endungen mit Preis, der Stand-in prüft fünf je 10 s: .org wartet.
        suchen("muster", "info", "net", "org")
        assertEquals(1, zahl("Die übrigen Endungen kommen in"))
        zeige("muster.org")
        assertEquals(1, zahl("wird gleich geprüft"))
        // Der Registrar zählt echte Zeit: die Uhr des Main-Loopers läuft mit ihr mit, bis .org da ist.
        var zuletzt = System.currentTimeMillis()
        rule.waitUntil(20_000) {
            val jetzt = System.currentTimeMillis()
            ShadowLooper.idleMainLooper(jetzt - zuletzt, MILLISECONDS)
            zuletzt = jetzt
            rule.onAllNodes(hasText("muster.org") and hasText("frei")).fetchSemanticsNodes().isNotEmpty()
        }
        // Läuft die Wartezeit in den Optionen ab, sucht die App nicht neu.
        zeige("Verfügbarkeit prüfen")
        rule.onNodeWithText("Domainname").performTextReplacement("anders")
        rule.onNodeWithText("Verfügbarkeit prüfen").performClick()
        warteAuf("Die übrigen Endungen kommen in")
        rule.onNodeWithText("anders.de").performClick()
        warteAuf("Angebot einholen")
        ShadowLooper.idleMainLooper(11, SECONDS)
        zurueck()
        rule.onNodeWithText("Verfügbarkeit prüfen").assertIsEnabled()
        assertEquals(0, zahl("Die übrigen Endungen kommen in"))
        zeige("anders.org")
        assertEquals(2, zahl("wird gleich geprüft"))
    }
}
