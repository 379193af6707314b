/*
 * Keeps the whole state of a record list screen in one immutable value; because every field has a
 * default, CrudUiState() is the empty, idle start, and each change comes through copy.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.Auswahlwert
import eu.welbevan.ispconfig.data.KundeInfo
import eu.welbevan.ispconfig.data.ListenWahl
import eu.welbevan.ispconfig.data.ObjectDef
import eu.welbevan.ispconfig.data.ServerInfo

/**
 * Each record is a String-to-String map, and editing and zone use the same map shape but stay null
 * until set.
 */
data class CrudUiState(
    val def: ObjectDef? = null,
    val records: List<Map<String, String>> = emptyList(),
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val editing: Map<String, String>? = null,
    val creating: Boolean = false,
    val zone: Map<String, String>? = null,
    val servers: List<ServerInfo> = emptyList(),
    val kunden: List<KundeInfo> = emptyList(),
    val lookups: Map<String, List<Auswahlwert>> = emptyMap(),
    val hinweis: String? = null,
    val wahl: ListenWahl = ListenWahl(),
)
