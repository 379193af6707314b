/*
 * Collects the panel address, the remote user and the password, checks them locally and only then
 * hands them to onSave. The outcome comes back through onSave's done callback and is shown as text
 * under the button. The fields are local state, seeded from initialUrl and initialUser. busy comes
 * from the caller: it disables the button and shows a spinner, so a second save cannot start while
 * one is running.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import eu.welbevan.ispconfig.data.IspConfigClient

/**
 * Einrichtung: Panel-Adresse, Benutzer und Passwort. Gespeichert wird erst, wenn die Anmeldung am
 * Panel gelingt; das Ergebnis steht als Text unter dem Knopf.
 */
@Composable
fun SetupScreen(
    initialUrl: String,
    initialUser: String,
    busy: Boolean,
    onSave: (url: String, user: String, password: String, done: (Result<Int>) -> Unit) -> Unit,
) {
    // initialUrl and initialUser seed the fields only on first composition. remember has no key,
    // so later changes to them never overwrite what was typed.
    var url by remember { mutableStateOf(initialUrl) }
    var user by remember { mutableStateOf(initialUser) }
    // The password is never prefilled and has to be typed again for each save.
    var password by remember { mutableStateOf("") }
    var meldung by remember { mutableStateOf<String?>(null) }
    // The form scrolls vertically, so the button and the message stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Zugang zum ISPConfig-Panel", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Panel-Adresse") },
            placeholder = { Text("https://panel.example.de:8080") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Remote-Benutzer") },
            singleLine = true,
        )
        // The transformation only masks the display; the state holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The address first goes through IspConfigClient.normalizeBaseUrl, and the normalised form
        // is written back into the field. An empty result, a blank user or an empty password ends
        // the click with a message and no call to onSave. The user is trimmed, so " admin " is
        // sent as "admin". The password is sent unchanged, and one made only of spaces passes the
        // check.
        Button(
            onClick = {
                val adresse = IspConfigClient.normalizeBaseUrl(url)
                if (adresse.isEmpty() || user.isBlank() || password.isEmpty()) {
                    meldung = "Bitte Adresse, Benutzer und Passwort angeben."
                    return@Button
                }
                url = adresse
                meldung = null
                onSave(adresse, user.trim(), password) { result ->
                    meldung = result.fold(
                        { anzahl -> "Verbunden: $anzahl Server." },
                        { e -> IspConfigClient.userMessage(e.message ?: "Unbekannter Fehler") },
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text("Speichern und prüfen")
        }
        // The spinner sits below the button for as long as the caller reports busy.
        if (busy) CircularProgressIndicator()
        // meldung holds either the check message or the outcome from done. A success with 3
        // becomes "Verbunden: 3 Server.". A failure goes through IspConfigClient.userMessage, with
        // "Unbekannter Fehler" when the exception has no message. Each accepted click clears the
        // old text first.
        meldung?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
