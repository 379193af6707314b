package eu.welbevan.ispconfig.data

/** Zustand eines Dienstes auf einem Server; negativer code: dort nicht relevant, 1: läuft. */
data class ServiceState(val name: String, val code: Int) {
    val relevant: Boolean get() = code >= 0
    /**
     * Code 0 or 2 is relevant yet not running.
     */
    val up: Boolean get() = code == 1
}
