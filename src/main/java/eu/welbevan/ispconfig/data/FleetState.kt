/*
 * Deserializable fleet health snapshot; servers default to an empty list when the field is absent.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aggregierter Fleet-Health-Snapshot. */
@Serializable
data class FleetState(
    val state: String,
    @SerialName("server_count") val serverCount: Int,
    val servers: List<ServerState> = emptyList(),
) {
    /**
     * Recomputed through Severity.of on every access, never stored.
     */
    val severity: Severity get() = Severity.of(state)
}
