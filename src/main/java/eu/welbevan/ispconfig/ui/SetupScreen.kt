package eu.welbevan.ispconfig.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable
fun SetupScreen(
    initialUrl: String,
    initialUser: String,
    busy: Boolean,
    onSave: (url: String, user: String, password: String, done: (Result<Int>) -> Unit) -> Unit,
) { TODO() }
