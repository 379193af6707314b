/*
 * Runs a periodic background check of the ISPConfig fleet through WorkManager and posts Android
 * notifications from it. schedule enqueues one uniquely named periodic job. Each run goes through
 * pruefen, which reads the fleet state and the security events from MonitorRepository, keeps a ban
 * cursor in SecureStore between runs and closes the repository at the end. One fleet notification
 * stays up while the severity is not OK and is removed once it is OK, and each new ban gets its
 * own notification. An exception during a run leads to a retry, while an unconfigured store ends
 * the run as a success.
 */
package eu.welbevan.ispconfig.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.startup.AppInitializer
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManagerInitializer
import androidx.work.WorkerParameters
import eu.welbevan.ispconfig.MainActivity
import eu.welbevan.ispconfig.R
import eu.welbevan.ispconfig.data.FleetState
import eu.welbevan.ispconfig.data.MonitorRepository
import eu.welbevan.ispconfig.data.PanelBanFilter
import eu.welbevan.ispconfig.data.SecureStore
import eu.welbevan.ispconfig.data.SecurityEvent
import eu.welbevan.ispconfig.data.Severity
import eu.welbevan.ispconfig.data.monitorTypeLabel
import eu.welbevan.ispconfig.ui.label
import java.util.concurrent.TimeUnit

/**
 * Hintergrundprüfung: meldet den Flotten-Zustand, solange er nicht OK ist, und jede neue Sperre
 * im Panel-Jail.
 */
class MonitorWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Delegates to pruefen, which needs only a Context, so a check can also run without
     * WorkerParameters.
     */
    override suspend fun doWork(): Result = pruefen(applicationContext)

    companion object {
        internal const val JOB = "monitor"
        private const val KANAL = "monitor"
        // The fleet notification always reuses ID 1 and is replaced in place. Ban notifications
        // all share ID_SPERRE and are told apart by their tag.
        private const val ID_FLOTTE = 1
        private const val ID_SPERRE = 2

        /** Ein einziger periodischer Job; ein neuer Aufruf ersetzt dessen Intervall. */
        fun schedule(context: Context, minutes: Int) {
            // WorkManager runs periodic work no more often than every 15 minutes, so smaller
            // values of minutes are raised to that minimum. With
            // ExistingPeriodicWorkPolicy.UPDATE, a job already enqueued under JOB stays in place
            // and takes the new interval.
            val request = PeriodicWorkRequestBuilder<MonitorWorker>(minutes.toLong(), TimeUnit.MINUTES)
                .build()
            // What the manifest's InitializationProvider does at process start; Robolectric, the
            // host here, starts providers only on demand. Once initialised, the same WorkManager.
            AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
                .enqueueUniquePeriodicWork(JOB, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        /** Ein Lauf der Prüfung; ein gescheitertes Lesen wird später wiederholt. */
        internal suspend fun pruefen(context: Context): Result {
            val store = SecureStore(context)
            // Without stored access data the run counts as a success, so WorkManager does not
            // retry it. No channel is created and no notification is posted.
            if (!store.isConfigured) return Result.success()
            val repo = MonitorRepository(context)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists does not reset the settings the user changed,
            // so this can run on every check.
            nm.createNotificationChannel(
                NotificationChannel(KANAL, "Serverüberwachung", NotificationManager.IMPORTANCE_DEFAULT),
            )
            try {
                val fleet = repo.fleetState()
                if (fleet.severity == Severity.OK) {
                    nm.cancel(ID_FLOTTE)
                } else {
                    nm.notify(ID_FLOTTE, flottenMeldung(context, fleet))
                }
                // The first run (cursor 0) only sets the cursor; the bans already listed are old.
                val bans = PanelBanFilter.evaluate(repo.securityEvents(), store.banCursor)
                store.banCursor = bans.cursor
                // The tag is the event's id, so each ban keeps a notification of its own, and a
                // repeated id replaces the earlier one.
                bans.newBans.forEach { nm.notify(it.id, ID_SPERRE, sperrMeldung(context, it)) }
                return Result.success()
            } catch (_: Exception) {
                // A failure anywhere in the block, for example when the fleet or the events cannot
                // be read, tells WorkManager to run the check again later with its backoff.
                return Result.retry()
            } finally {
                // The repository is closed after each run, whether it succeeded or failed.
                repo.close()
            }
        }

        // With three servers, web1 at WARNING with one problem and db1 at CRITICAL with none, the
        // title is "3 Server, kritisch". The text then has a line for web1 with its problem label
        // and the line "db1: kritisch".
        private fun flottenMeldung(context: Context, fleet: FleetState): Notification {
            // One line per server that is not OK: its problems, or its state if none are listed.
            val text = fleet.servers.filter { it.severity != Severity.OK }.joinToString("\n") { s ->
                "${s.hostname}: " +
                    s.problems.joinToString(", ") { monitorTypeLabel(it.type) }.ifEmpty { label(s.severity) }
            }
            return NotificationCompat.Builder(context, KANAL)
                .setContentTitle("${fleet.serverCount} Server, ${label(fleet.severity)}")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .let { basis(context, it) }
        }

        // Without a hostname the text falls back to "Server " plus the serverId, followed by the
        // event's creation time.
        private fun sperrMeldung(context: Context, event: SecurityEvent) =
            NotificationCompat.Builder(context, KANAL)
                .setContentTitle("Panel-Sperre: ${event.sourceIp}")
                .setContentText("${event.hostname ?: "Server ${event.serverId}"}, ${event.createdAt}")
                .let { basis(context, it) }

        // Every notification opens MainActivity through the same immutable PendingIntent with
        // request code 0 and disappears once tapped. The builder is finished here, so this call
        // returns the built Notification.
        private fun basis(context: Context, builder: NotificationCompat.Builder) = builder
            .setSmallIcon(R.drawable.ic_stat_monitor)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .build()
    }
}
