package eu.welbevan.ispconfig.work

import android.content.Context

// PLACEHOLDER
class MonitorWorker {
    companion object {
        fun schedule(context: Context, minutes: Int) {}
    }
}
