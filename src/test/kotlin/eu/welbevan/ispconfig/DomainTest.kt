package eu.welbevan.ispconfig

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Jobs 11 bis 13: Domains suchen, bestellen und die Bestellungen ansehen, durch die App gegen den Stand-in. */
class DomainTest : AppTest() {
    private fun klick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun weg(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Entsperrt, öffnet Web → Domains bestellen und sucht [name] mit den Endungen .de und .eu. */
    private fun suchen(name: String) {
        entsperren()
        rule.onNodeWithText("Web").performClick()
        rule.onNodeWithText("Domains bestellen").performClick()
        rule.onNodeWithText("Domainname").performTextInput(name)
        rule.onNodeWithText(".com").performClick()
        rule.onNodeWithText("Verfügbarkeit prüfen").performClick()
        warteAuf("$name.eu")
    }

    /** Öffnet die freie .eu-Domain und holt ein Angebot für Bäckerei Schmidt auf web1. */
    private fun angebot(name: String) {
        rule.onNodeWithText("$name.eu").performClick()
        warteAuf("Bäckerei Schmidt GmbH")
        klick("Bäckerei Schmidt GmbH · 10001")
        klick("web1.example.net")
        klick("Angebot einholen")
        warteAuf("Preis brutto")
    }

    @Test
    fun suchenBestellenUndBestellungenFiltern() {
        val t0 = System.currentTimeMillis()
        println("T start " + android.os.SystemClock.uptimeMillis())
        suchen("beispiel")
        rule.onNodeWithText("vergeben").assertIsDisplayed()
        rule.onNodeWithText("beispiel.de").performClick()
        rule.onNodeWithText("Verfügbarkeit prüfen").assertIsDisplayed()
        angebot("beispiel")
        rule.onNodeWithText("11,78 € je 1 Jahr").assertIsDisplayed()
        klick("Ich bestelle beispiel.eu kostenpflichtig für 11,78 € brutto je 1 Jahr.")
        klick("Kostenpflichtig bestellen")
        entsperren()
        warteAuf("Status: aktiv")
        println("T bestellt " + (System.currentTimeMillis() - t0) + " " + android.os.SystemClock.uptimeMillis())
        rule.onNodeWithText("Bestellungen und Kündigung").performClick()
        warteAuf("hofmann-arch.net")
        rule.onNodeWithText("beispiel.eu").assertIsDisplayed()
        rule.onNodeWithText("Aktiv").performClick()
        weg("hofmann-arch.net")
        rule.onNodeWithText("weber-privat.de").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextInput("beisp")
        println("T vor clock " + android.os.SystemClock.uptimeMillis())
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
        println("T nach clock " + android.os.SystemClock.uptimeMillis())
        weg("weber-privat.de")
        rule.onNodeWithText("beispiel.eu").assertIsDisplayed()
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.onNodeWithText("Verfügbarkeit prüfen").assertIsDisplayed()
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.onNodeWithText("Domains bestellen").assertIsDisplayed()
    }
}
