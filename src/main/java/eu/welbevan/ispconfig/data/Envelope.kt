package eu.welbevan.ispconfig.data

import kotlinx.serialization.Serializable

/**
 * Hülle einer API-Antwort mit Code und Meldung.
 */
@Serializable
data class Envelope(
    val code: String = "",
    val message: String = "",
)
