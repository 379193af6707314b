package eu.welbevan.ispconfig.data

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lädt das Kundenverzeichnis (`client_get` mit -1) und cached es, nach Name sortiert.
 * Schlägt der Abruf fehl, ergibt das eine leere Liste.
 */
class Kundenverzeichnis(private val session: SessionProvider) {
    private var cache: List<KundeInfo>? = null

    suspend fun kunden(): List<KundeInfo> {
        cache?.let { return it }
        val ergebnis = try {
            session.call("client_get", mapOf("client_id" to JsonPrimitive(-1)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Not cached, so the next call asks again.
            return emptyList()
        }

        // A single object is taken as one customer; any other shape gives no entries.
        val eintraege = when (ergebnis) {
            is JsonArray -> ergebnis.filterIsInstance<JsonObject>()
            is JsonObject -> listOf(ergebnis)
            else -> emptyList()
        }

        val liste = eintraege.mapNotNull { el ->
            val eintrag = el.mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }
            val id = eintrag["client_id"].orEmpty()
            if (id.isBlank()) return@mapNotNull null
            KundeInfo(id = id, name = kundenName(eintrag), kundennummer = eintrag["customer_no"].orEmpty())
        }.sortedBy { it.name.lowercase() }

        // Cached until invalidate(); a failed call returned above without caching.
        cache = liste
        return liste
    }

    /** Erzwingt beim nächsten Laden einen frischen Abruf. */
    fun invalidate() { cache = null }
}
