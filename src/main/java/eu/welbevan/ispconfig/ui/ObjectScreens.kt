package eu.welbevan.ispconfig.ui

import androidx.compose.runtime.Composable
import eu.welbevan.ispconfig.data.ObjectDef

// PLACEHOLDER
@Composable
fun SectionMenu(objects: List<ObjectDef>, onOpen: (ObjectDef) -> Unit) { TODO() }
@Composable
fun ObjectListScreen(
    def: ObjectDef,
    records: List<Map<String, String>>,
    loading: Boolean,
    error: String?,
    onOpen: (Map<String, String>) -> Unit,
    hinweis: String?,
    wahl: eu.welbevan.ispconfig.data.ListenWahl,
    onWahl: (eu.welbevan.ispconfig.data.ListenWahl) -> Unit,
) { TODO() }
@Composable
fun ObjectEditScreen(
    def: ObjectDef,
    record: Map<String, String>?,
    saving: Boolean,
    error: String?,
    servers: List<eu.welbevan.ispconfig.data.ServerInfo>,
    kunden: List<eu.welbevan.ispconfig.data.KundeInfo>,
    lookups: Map<String, List<eu.welbevan.ispconfig.data.Auswahlwert>>,
    onSave: (Map<String, String>) -> Unit,
    onAktion: (eu.welbevan.ispconfig.data.Aktion) -> Unit,
    extra: (@Composable (Map<String, String>) -> Unit)?,
) { TODO() }
