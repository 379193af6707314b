/*
 * Serializable record of one app metric that maps the snake_case JSON keys onto Kotlin properties;
 * createdAt may be missing from the JSON.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// App-Metriken
// ---------------------------------------------------------------------------

@Serializable
data class Metric(
    @SerialName("metric_type") val type: String,
    @SerialName("metric_key") val key: String,
    @SerialName("metric_value") val value: String,
    @SerialName("created_at") val createdAt: String? = null
) {
    /**
     * Null when value is not a number: "abc" gives null, while "12.5" gives 12.5.
     */
    val numeric: Double? get() = value.toDoubleOrNull()
}
