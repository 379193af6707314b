package eu.welbevan.ispconfig.data

import kotlinx.serialization.json.JsonElement

/**
 * Liefert den Server-Aufruf der aktiven Sitzung.
 */
interface SessionProvider {
    /**
     * Suspends until the server answers and returns the raw JSON result.
     */
    suspend fun call(method: String, params: Map<String, JsonElement>): JsonElement
}
