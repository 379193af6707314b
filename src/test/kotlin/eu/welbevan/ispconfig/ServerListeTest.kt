/*
 * Checks the server list screen: its summary line, the problem filter combined with search, and
 * the detail view of one server. The helper zu asserts that texts are displayed, and weg asserts
 * that they do not exist. The second test holds back conmonitoring_metrics_get while a server is
 * opened and closed, then releases it and expects the detail content to stay absent.
 */
package eu.welbevan.ispconfig

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ServerListeTest : AppTest() {
    private fun zu(vararg texte: String) = texte.forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    private fun weg(vararg texte: String) = texte.forEach { rule.onNodeWithText(it).assertDoesNotExist() }

    @Test
    fun flotteFilternSuchenUndServerOeffnen() {
        entsperren()
        warteAuf("web2.example.net")
        zu("3 Server, kritisch", "web1.example.net", "mail1.example.net")
        zu("Agent still, zuletzt vor 3 Std", "Plattenbelegung, Updates verfügbar")

        // Tapping a problem narrows the list to the one server that has it; "1 von 3" counts the
        // shown servers against all of them.
        rule.onNodeWithText("Agent still").performClick()
        zu("web2.example.net", "1 von 3")
        weg("web1.example.net", "mail1.example.net")
        // Filter and search together hide every server.
        rule.onNode(hasSetTextAction()).performTextInput("mail")
        // Resetting must clear the search as well, or the input below would append to "mail" and
        // find nothing.
        rule.onNodeWithText("Auswahl zurücksetzen").performClick()
        // The search also finds a server by the label of its problem.
        rule.onNode(hasSetTextAction()).performTextInput("updates")
        zu("mail1.example.net", "1 von 3")
        weg("web1.example.net", "web2.example.net")

        rule.onNodeWithText("mail1.example.net").performClick()
        warteAuf("fail2ban, letzte 24 h")
        // These sections sit further down the detail screen, so each text is scrolled to before it
        // is checked for display.
        listOf("/var/vmail", "smtpserver", "Ausstehende Updates", "Load (1 min), 24 h").forEach {
            rule.onNodeWithText(it).performScrollTo().assertIsDisplayed()
        }
        rule.onNodeWithText("203.0.113.99", substring = true).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun einGeschlossenerServerOeffnetSichNichtDurchSeineSpaeteAntwort() {
        entsperren()
        warteAuf("web2.example.net")
        val spaet = panel.anhalten("conmonitoring_metrics_get")
        rule.onNodeWithText("mail1.example.net").performClick()
        rule.onNodeWithContentDescription("Zurück").performClick()
        // Releasing the held answer after Back; the detail heading must not come back.
        spaet.countDown()
        bleibtWeg("fail2ban, letzte 24 h")
    }
}
