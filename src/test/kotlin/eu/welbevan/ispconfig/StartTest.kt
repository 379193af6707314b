/*
 * Runs the first start from the empty setup screen to the server list; AppTest(eingerichtet =
 * false) means no access is stored yet. The test fills the setup form step by step and checks
 * after each save what SecureStore holds. zeige prints all texts of the current screen, but only
 * when the system property start is set.
 */
package eu.welbevan.ispconfig

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import eu.welbevan.ispconfig.data.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * Erster Start bis zur Serverliste. Mit `-Dstart=1` ist das der Start der App (README): die Texte
 * jedes Bildschirms werden ausgegeben.
 */
class StartTest : AppTest(eingerichtet = false) {
    private fun zeige(bildschirm: String) {
        // Without -Dstart the method returns at once, so normal runs print nothing.
        if (System.getProperty("start") == null) return
        rule.waitForIdle()
        // Walks the unmerged semantics tree level by level from its roots; ifEmpty(null) ends
        // generateSequence at the first level without children, and flatten yields the nodes level
        // after level.
        val baum = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        val texte = generateSequence(baum) { ebene -> ebene.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        println("== $bildschirm ==\n" + texte.joinToString("\n"))
    }

    /**
     * Appends text, which suits these fields because each one is still empty when it is first
     * filled.
     */
    private fun eingeben(feld: String, text: String) = rule.onNodeWithText(feld).performTextInput(text)

    @Test
    fun einrichtungPrueftDenZugangUndZeigtDieServer() {
        val store = SecureStore(app)
        zeige("Start")
        rule.onNodeWithText("Einrichtung").assertIsDisplayed()
        // Ein leeres Feld sendet nichts.
        eingeben("Panel-Adresse", adresse)
        rule.onNodeWithText("Speichern und prüfen").performClick()
        rule.onNodeWithText("Bitte Adresse, Benutzer und Passwort angeben.").assertIsDisplayed()
        // Ein falsches Passwort zeigt die Meldung des Panels und behält die alten Einstellungen.
        eingeben("Remote-Benutzer", BENUTZER)
        eingeben("Passwort", "falsch")
        rule.onNodeWithText("Speichern und prüfen").performClick()
        warteAuf("login failed")
        zeige("Falsches Passwort")
        // A failed login leaves SecureStore unconfigured with an empty base URL, so nothing is
        // stored before the panel accepts the access.
        assertFalse(store.isConfigured)
        assertEquals("", store.baseUrl)
        // Richtig: gespeichert, und die Serverliste erscheint.
        rule.onNodeWithText("Passwort").performTextReplacement(PASSWORT)
        rule.onNodeWithText("Speichern und prüfen").performClick()
        warteAuf("3 Server")
        zeige("Serverliste")
        assertEquals(adresse, store.baseUrl)
        assertEquals(PASSWORT, store.password)
        // Über die Einstellungen erreicht, schließt "zurück" die Einrichtung, nicht die App.
        rule.onNodeWithContentDescription("Einstellungen").performClick()
        rule.onNodeWithText("Speichern und prüfen").assertIsDisplayed()
        // Back goes through the activity's OnBackPressedDispatcher; it must close the setup and
        // show the list without finishing the activity.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Speichern und prüfen").assertDoesNotExist()
        rule.onNodeWithText("web1.example.net").assertIsDisplayed()
        assertFalse(rule.activity.isFinishing)
    }
}
