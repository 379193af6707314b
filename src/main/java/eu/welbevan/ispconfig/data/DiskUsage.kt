/*
 * Holds one filesystem's disk usage figures as text, with the percentage also parsed as a number.
 */
package eu.welbevan.ispconfig.data

data class DiskUsage(
    val filesystem: String,
    val size: String,
    val used: String,
    val available: String,
    val percent: String,
    val mounted: String
) {
    /**
     * "42%" gives 42; text that isn't a whole number, such as "-" or "4.5%", gives null.
     */
    val percentValue: Int? get() = percent.removeSuffix("%").trim().toIntOrNull()
}
