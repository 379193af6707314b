/*
 * Describes one issue record decoded with kotlinx.serialization; every field has a default, so
 * JSON objects missing keys still decode.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "created_at" fills createdAt, and any severity text besides "critical" or "warning"
 * (for example "error") yields Severity.INFO.
 */
@Serializable
data class WpIssue(
    val id: String = "",
    val domain: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val severity: String = "info",
    val category: String = "",
    val code: String = "",
    val message: String = "",
) {
    /** Map the server-side severity string onto the local enum. */
    val level: Severity get() = when (severity) {
        "critical" -> Severity.CRITICAL
        "warning" -> Severity.WARNING
        else -> Severity.INFO
    }
}
