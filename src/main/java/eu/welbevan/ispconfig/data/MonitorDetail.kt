package eu.welbevan.ispconfig.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One monitor entry of a server. The shape of [data] depends on [type];
 * [severity] is derived from [state].
 */
@Serializable
data class MonitorDetail(
    @SerialName("server_id") val serverId: Int = 0,
    val type: String = "",
    val created: Long = 0,
    val state: String = "",
    val data: JsonElement? = null,
) {
    /**
     * Has no backing field, so it is recomputed from state on every read and never serialized.
     */
    val severity: Severity get() = Severity.of(state)
}
