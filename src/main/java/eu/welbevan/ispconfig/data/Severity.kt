/*
 * Maps state strings to severities whose rank (0 to 3) orders them.
 */
package eu.welbevan.ispconfig.data

enum class Severity(val rank: Int) {
    OK(0), INFO(1), WARNING(2), CRITICAL(3);

    companion object {
        /**
         * Any unlisted state becomes INFO, as "unknown" does; "no_state" counts as OK.
         */
        fun of(state: String): Severity = when (state) {
            "ok" -> OK
            "warning" -> WARNING
            "critical", "error" -> CRITICAL
            "no_state" -> OK
            "unknown", "info" -> INFO
            else -> INFO
        }
    }
}
