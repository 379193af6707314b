package eu.welbevan.ispconfig.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import eu.welbevan.ispconfig.MainActivity
import eu.welbevan.ispconfig.R
import eu.welbevan.ispconfig.data.PanelBanFilter
import eu.welbevan.ispconfig.data.SecureStore
import eu.welbevan.ispconfig.stubs.PanelStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MonitorWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val panel = PanelStandIn()

    @After
    fun stop() = panel.stop()

    @Test
    fun laeufeMeldenZustandUndNurNeueSperren() = runBlocking {
        // Not set up yet: nothing to check, nothing to retry.
        assertEquals(Result.success(), MonitorWorker.pruefen(ctx))
        SecureStore(ctx).apply {
            baseUrl = panel.start("admin", "geheim")
            username = "admin"
            password = "geheim"
        }
        // The Robolectric shadow lists the notifications currently posted.
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun titel() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

        // Only mail1 (disk, updates) stays in warning; the seed's panel bans are old news.
        panel.setServerSeverity(9, "ok")
        assertEquals(Result.success(), MonitorWorker.pruefen(ctx))
        // One summary notification stands for the whole fleet. Its text lists the warning server
        // with its problem labels.
        assertEquals(listOf("3 Server, Warnung"), titel())
        assertEquals(
            "mail1.example.net: Plattenbelegung, Updates verfügbar",
            nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )

        panel.addSecurityEvent(PanelBanFilter.PANEL_JAIL, "198.51.100.9")
        panel.addSecurityEvent("sshd", "198.51.100.10")
        assertEquals(Result.success(), MonitorWorker.pruefen(ctx))
        // Only the ban in the panel jail gives a notice; the sshd ban does not. The titles are
        // sorted because the posting order is not part of the check.
        assertEquals(listOf("3 Server, Warnung", "Panel-Sperre: 198.51.100.9"), titel().sorted())
        val sperre = nm.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TITLE)!!.startsWith("Panel") }
        // The ban notice must use the monitor icon and open MainActivity when tapped.
        assertEquals(R.drawable.ic_stat_monitor, sperre.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(sperre.contentIntent).savedIntent.component?.className)

        // All well: the fleet notification goes, the ban is not reported again.
        panel.setServerSeverity(8, "ok")
        assertEquals(Result.success(), MonitorWorker.pruefen(ctx))
        // The summary is removed once all servers are well, while the earlier ban notice stays
        // posted and is not repeated.
        assertEquals(listOf("Panel-Sperre: 198.51.100.9"), titel())

        panel.stop()
        // An unreachable panel gives retry rather than success, so the check is repeated later.
        assertEquals(Result.retry(), MonitorWorker.pruefen(ctx))
    }

    @Test
    fun erneutesPlanenBehaeltEinenJobMitNeuemIntervall() {
        MonitorWorker.schedule(ctx, 15)
        // The second call replaces the first under the same unique name, so one job remains and it
        // has the 60-minute interval.
        MonitorWorker.schedule(ctx, 60)
        val jobs = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(MonitorWorker.JOB).get()
        assertEquals(1, jobs.size)
        assertEquals(TimeUnit.MINUTES.toMillis(60), jobs.single().periodicityInfo?.repeatIntervalMillis)
    }
}
