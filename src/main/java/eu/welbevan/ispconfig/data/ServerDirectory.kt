package eu.welbevan.ispconfig.data

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Discovers ISPConfig monitored servers from the `conmonitoring` module. */
class ServerDirectory(private val session: SessionProvider) {
    private var cache: List<ServerInfo>? = null

    suspend fun servers(): List<ServerInfo> {
        cache?.let { return it }
        val response: JsonElement? = try {
            session.call("conmonitoring_server_list_get", emptyMap())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Not cached, so the next call asks again.
            return emptyList()
        }
        val list = (response as? JsonArray)
            ?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Entries without a primitive server_id are dropped, and a missing server_name
                // falls back to the id.
                val id = (o["server_id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val name = (o["server_name"] as? JsonPrimitive)?.content ?: id
                // Missing roles give an empty set, which matches only the empty role.
                val roles = (o["roles"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet()
                    ?: emptySet()
                ServerInfo(id, name, roles)
            } ?: emptyList()
        // A malformed response is cached as an empty list and stays until invalidate() is called.
        cache = list
        return list
    }

    fun invalidate() {
        cache = null
    }

    companion object {
        /** The only server exposing [role], or null if there are 0 or 2+. */
        fun preselect(servers: List<ServerInfo>, role: String): String? =
            servers.filter { it.has(role) }.let { if (it.size == 1) it.first().id else null }
    }
}
