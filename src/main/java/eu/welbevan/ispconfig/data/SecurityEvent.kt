package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A security event reported for a monitored server: the jail that acted,
 * the action taken and the source IP it was taken against.
 */
@Serializable
data class SecurityEvent(
    val id: String,
    @SerialName("server_id") val serverId: String,
    val hostname: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("source_ip") val sourceIp: String,
    val jail: String,
    val action: String,
)
