package eu.welbevan.ispconfig.work

import android.content.Context
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MonitorWorkerTest {

    @Test
    fun erneutesPlanenBehaeltEinenJobMitNeuemIntervall() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Android starts the manifest's providers with the process; Robolectric only on demand.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        MonitorWorker.schedule(ctx, 15)
        MonitorWorker.schedule(ctx, 60)
        val jobs = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(MonitorWorker.JOB).get()
        assertEquals(1, jobs.size)
        assertEquals(TimeUnit.MINUTES.toMillis(60), jobs.single().periodicityInfo?.repeatIntervalMillis)
    }
}
