package eu.welbevan.ispconfig.data

import java.math.BigDecimal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal val HUNDERT = BigDecimal(100)

/**
 * A null array yields an empty list, so callers iterate without null checks.
 */
internal fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
