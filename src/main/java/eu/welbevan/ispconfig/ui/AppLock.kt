package eu.welbevan.ispconfig.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-Sperre: beim Start gesperrt, sofern [required] es verlangt, und erneut
 * gesperrt, wenn die App mindestens [relockAfterMs] im Hintergrund war.
 */
class AppLock(
    private val required: () -> Boolean,
    private val relockAfterMs: Long = RELOCK_AFTER_MS,
) {
    /** Referenzpunkt für die Sperrfrist: ein kurzes Weg-und-Zurück
     *  lässt die App offen, längere Abwesenheit sperrt wieder. */
    private var backgroundSince: Long? = null
    private val _locked = MutableStateFlow(required())
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    fun unlock() {
        _locked.value = false
        backgroundSince = null
    }

    fun onStop(nowMs: Long) {
        // While locked, no time is recorded, since the lock already holds.
        if (!_locked.value) backgroundSince = nowMs
    }

    fun onStart(nowMs: Long) {
        val since = backgroundSince ?: return
        // Cleared first, so a later onStart with no onStop in between never relocks.
        backgroundSince = null
        // With the default, 60_000 ms in the background relocks and 59_999 ms does not.
        if (nowMs - since >= relockAfterMs && required()) _locked.value = true
    }

    companion object {
        /** Eine Minute. */
        const val RELOCK_AFTER_MS = 60_000L
    }
}
