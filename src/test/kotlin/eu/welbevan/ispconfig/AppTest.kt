package eu.welbevan.ispconfig

import android.app.Application
import android.app.KeyguardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.ispconfig.data.SecureStore
import eu.welbevan.ispconfig.stubs.PanelStandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Grundlage der Tests durch die ganze App: startet den Panel-Stand-in aus stubs/, richtet die App
 * dafür ein (oder nicht, mit [eingerichtet] = false), gibt dem Gerät eine Displaysperre und startet
 * MainActivity in [rule].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest(private val eingerichtet: Boolean = true) {
    val panel = PanelStandIn()
    lateinit var adresse: String
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val vorbereitung = object : ExternalResource() {
        override fun before() {
            adresse = panel.start(BENUTZER, PASSWORT)
            ShadowBiometricPrompt.reset()
            // Robolectric legt je Test eine neue Application an; die Fabrik der ViewModels hielte
            // sonst die des ersten Tests fest (und damit dessen Einstellungen).
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            if (eingerichtet) {
                SecureStore(app).apply { baseUrl = adresse; username = BENUTZER; password = PASSWORT }
            }
        }

        override fun after() = panel.stop()
    }

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val kette: RuleChain = RuleChain.outerRule(vorbereitung).around(rule)

    /** Bestätigt die offene Entsperr-Anfrage des Geräts. */
    fun entsperren() {
        rule.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
    }

    /** Wartet, bis ein Text (auch als Teil) zu sehen ist, etwa die Antwort des Stand-ins. */
    fun warteAuf(text: String, millis: Long = 10_000) = rule.waitUntil(millis) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Prüft eine Weile, dass ein Text nicht erscheint, etwa durch eine späte Antwort. */
    fun bleibtWeg(text: String, millis: Long = 3_000) =
        assertTrue("$text erschien", runCatching { warteAuf(text, millis) }.isFailure)

    companion object {
        const val BENUTZER = "admin"
        const val PASSWORT = "geheim-123"
    }
}
