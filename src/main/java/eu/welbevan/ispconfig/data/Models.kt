/*
 * Turns raw monitoring values into German display text: labels for monitor types, relative ages
 * from minute counts, and unit-scaled metric values. All number formatting goes through
 * formatTrimmed, which uses German decimal commas. The file also converts loosely shaped monitor
 * JSON into DiskUsage and ServiceState lists. It reads every field as its primitive text, falls
 * back to empty strings, and skips entries that can't be read.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

// ---------------------------------------------------------------------------
// Anzeige-Helfer fuer Rohwerte (Byte, Sekunden, Monitor-Typen).
// ---------------------------------------------------------------------------

internal fun monitorTypeLabel(type: String): String = when (type) {
    "disk_usage" -> "Plattenbelegung"
    "mem_usage" -> "Arbeitsspeicher"
    "cpu_info" -> "CPU"
    "server_load" -> "Load"
    "services" -> "Dienste"
    "raid_state" -> "RAID"
    "iptables" -> "Firewall"
    "mailq" -> "Mail-Queue"
    "rkhunter" -> "RKHunter"
    "system_update" -> "Updates verfügbar"
    "database_size" -> "Datenbankgröße"
    "enhanced_backup" -> "Backup"
    "agent" -> "Agent meldet sich nicht"
    "fail" -> "Fehler"
    else -> type
}

/** Relative Zeit fuer gemeldete Minutenwerte. */
internal fun formatMinutesAgo(minutes: Int): String = when {
    // The Std and Tagen branches use integer division: 150 minutes gives "vor 2 Std", and 3000
    // gives "vor 2 Tagen".
    minutes < 120 -> "vor $minutes min"
    minutes < 2880 -> "vor ${minutes / 60} Std"
    else -> "vor ${minutes / 1440} Tagen"
}

/** Menschenlesbare Formatierung der Rohwerte. */
internal fun formatMetricValue(key: String, value: String): String {
    // Values that are not numeric are returned unchanged.
    val number = value.toDoubleOrNull() ?: return value
    return when {
        key == "used_memory" || key == "free_memory" -> when {
            // Memory keys are byte counts: 1610612736 gives "1,5 GB".
            number >= 1024 * 1024 * 1024 -> "${formatTrimmed(number / (1024.0 * 1024 * 1024), 1)} GB"
            number >= 1024 * 1024 -> "${formatTrimmed(number / (1024.0 * 1024), 1)} MB"
            number >= 1024 -> "${formatTrimmed(number / 1024.0, 1)} KB"
            else -> "${formatTrimmed(number, 0)} B"
        }
        // Other ram_ keys are treated as megabytes: 2048 gives "2 GB".
        key.startsWith("ram_") && !key.contains("percent") ->
            if (number >= 1024) "${formatTrimmed(number / 1024.0, 1)} GB"
            else "${formatTrimmed(number, 0)} MB"
        // Branch order matters: ram_ keys that contain percent skip the previous branch and end up
        // here.
        key.contains("percent") || key == "hit_rate" -> "${formatTrimmed(number, 1)} %"
        key == "uptime_seconds" -> when {
            // Days are shown only from two days up: 100000 seconds shows "28 Std".
            number >= 2 * 86400 -> "${formatTrimmed(number / 86400.0, 0)} Tage"
            number >= 2 * 3600 -> "${formatTrimmed(number / 3600.0, 0)} Std"
            else -> "${formatTrimmed(number / 60.0, 0)} min"
        }
        else -> formatTrimmed(number)
    }
}

private fun formatTrimmed(value: Double, decimals: Int = 2): String =
    "%.${decimals}f".format(Locale.GERMANY, value).let {
        // Trailing zeros and a dangling comma are stripped only when there is a decimal part:
        // "2,50" becomes "2,5" and "3,00" becomes "3", while "100" keeps its zeros.
        if (it.contains(',')) it.trimEnd('0').trimEnd(',') else it
    }

/**
 * Partitionen kommen entweder als Array oder als Objekt; Eintraege ohne
 * Mountpoint werden verworfen.
 */
internal fun JsonElement?.asDiskUsage(): List<DiskUsage> {
    // For an object, its values are used and its keys are ignored; null or primitive input gives
    // an empty list.
    val entries = when (this) {
        is JsonArray -> this
        is JsonObject -> this.values
        else -> return emptyList()
    }
    return entries.mapNotNull { entry ->
        if (entry !is JsonObject) return@mapNotNull null
        val mount = entry.field("mounted")
        if (mount.isEmpty()) return@mapNotNull null
        DiskUsage(
            entry.field("fs"),
            entry.field("size"),
            entry.field("used"),
            entry.field("available"),
            entry.field("percent"),
            mount
        )
    }
}

private fun JsonObject.field(key: String): String =
    (this[key] as? JsonPrimitive)?.content ?: ""

/** Dienste-Status aus dem services-Monitor, nach Namen sortiert. */
internal fun JsonElement?.asServices(): List<ServiceState> {
    if (this !is JsonObject) return emptyList()
    // Entries whose value is not an integer primitive are dropped.
    return entries.mapNotNull { (name, value) ->
        (value as? JsonPrimitive)?.content?.toIntOrNull()
            ?.let { ServiceState(name, it) }
    }.sortedBy { it.name }
}
