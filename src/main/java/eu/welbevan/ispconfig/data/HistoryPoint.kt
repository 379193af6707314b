/*
 * Deserializable metric history point whose value arrives as text and is parsed only when read.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Metrik-Historienpunkt. */
@Serializable
data class HistoryPoint(
    @SerialName("created_at") val createdAt: String,
    @SerialName("metric_value") val value: String,
) {
    /**
     * Null whenever value is not a parseable number.
     */
    val numeric: Double? get() = value.toDoubleOrNull()
}
