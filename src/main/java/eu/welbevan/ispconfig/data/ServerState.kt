/*
 * Server record read from JSON whose snake_case keys map via SerialName; lastSeen, lastSeenMinutes
 * and problems may be absent and then default to null or empty.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Server mit dem Zustand seines Agents. */
@Serializable
data class ServerState(
    @SerialName("server_id") val serverId: Int,
    @SerialName("ispconfig_server_id") val ispconfigServerId: Int,
    val hostname: String,
    val enabled: Int,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("last_seen_minutes") val lastSeenMinutes: Int? = null,
    @SerialName("agent_online") val agentOnline: Int,
    val state: String,
    val problems: List<Problem> = emptyList(),
) {
    /**
     * Only the value 1 counts as online, and every other number means offline.
     */
    val online: Boolean get() = agentOnline == 1
    /**
     * Recomputed from state on every access.
     */
    val severity: Severity get() = Severity.of(state)
}
