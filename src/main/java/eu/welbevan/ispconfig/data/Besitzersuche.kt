package eu.welbevan.ispconfig.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Löst die Kunden-ID des Besitzers eines Objekts über dessen sys_user auf. */
class Besitzersuche(private val session: SessionProvider) {

    /** sys_user-Nummer → Kunden-ID; <= 1 ⇒ Admin (0). null bei ungültiger Eingabe oder gescheitertem Lookup. */
    suspend fun ausSysUser(sysUserId: String?): Int? {
        val uid = sysUserId?.toIntOrNull() ?: return null
        // Sys user IDs 0 and 1, and negatives, count as admin and resolve to customer 0 without a
        // server call.
        if (uid <= 1) return 0
        return try {
            (session.call("client_get_id", mapOf("sys_userid" to JsonPrimitive(uid))) as? JsonPrimitive)
                ?.content?.toIntOrNull()
        } catch (e: Exception) {
            null  // Lookup gescheitert
        }
    }

    /** Domain der Adresse → Besitzer über die sys_userid aus mail_domain_get.
     *  null, wenn die Adresse keine Domain hat oder kein Datensatz gefunden wird. */
    suspend fun ausMailDomain(adresse: String?): Int? {
        val domain = adresse?.substringAfterLast('@', "")?.trim()?.lowercase()
        if (domain.isNullOrEmpty()) return null
        val rohwert: JsonElement = try {
            session.call("mail_domain_get", mapOf("primary_id" to buildJsonObject { put("domain", domain) }))
        } catch (e: Exception) {
            return null  // Lookup gescheitert
        }
        // The response may be a single record or a list; only the first list entry is used.
        val record = when (rohwert) {
            is JsonObject -> rohwert
            is JsonArray -> rohwert.firstOrNull() as? JsonObject
            else -> null
        } ?: return null
        val uid = (record["sys_userid"] as? JsonPrimitive)?.content
        return ausSysUser(uid)
    }

    /** Besitzer eines Objekts gemäß dem in [def] deklarierten Besitzer-Typ. */
    suspend fun fuer(
        def: ObjectDef,
        werte: Map<String, String?>,
        zone: Map<String, String?>?,
    ): Int? {
        return when (def.besitzer) {
            Besitzer.Admin -> 0
            // A missing zone or missing sys_userid gives null, not the admin value 0.
            Besitzer.AusZone -> ausSysUser(zone?.get("sys_userid"))
            is Besitzer.AusFeld -> werte[def.besitzer.key]?.toIntOrNull() ?: 0
            is Besitzer.AusMailDomain -> ausMailDomain(werte[def.besitzer.feld])
        }
    }
}
