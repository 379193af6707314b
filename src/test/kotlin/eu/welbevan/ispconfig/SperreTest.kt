/*
 * Checks the app lock: the app starts locked, stays open after 59 seconds in the background and
 * locks again after 60, and explains the reason when the device has no secure screen lock.
 * imHintergrund moves the activity to CREATED, advances the Robolectric system clock, then resumes
 * it and waits for idle.
 */
package eu.welbevan.ispconfig

import android.app.KeyguardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class SperreTest : AppTest() {
    private fun imHintergrund(sekunden: Long) {
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(sekunden))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun gesperrtBisZurEntsperrungUndNach60SekundenWieder() {
        rule.onNodeWithText("Gesperrt").assertIsDisplayed()
        entsperren()
        warteAuf("3 Server")
        // 59 seconds in one background stretch stays open, while the following 60-second stretch
        // locks, so the limit lies at 60 seconds.
        imHintergrund(59)
        rule.onNodeWithText("Gesperrt").assertDoesNotExist()
        imHintergrund(60)
        rule.onNodeWithText("Gesperrt").assertIsDisplayed()
        entsperren()
        warteAuf("3 Server")
    }

    @Test
    fun ohneDisplaysperreErklaertDieAppDenGrund() {
        // With the device reported as not secure, unlocking cannot succeed and the screen stays
        // locked.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        rule.onNodeWithText("Entsperren").performClick()
        rule.onNodeWithText("Sperr-Einstellungen öffnen").assertIsDisplayed()
        rule.onNodeWithText("Gesperrt").assertIsDisplayed()
    }
}
