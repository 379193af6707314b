package eu.welbevan.ispconfig.data

import kotlinx.serialization.Serializable

/**
 * Fehlerbeschreibung mit [type] und [state].
 */
@Serializable
data class Problem(
    val type: String,
    val state: String,
)
