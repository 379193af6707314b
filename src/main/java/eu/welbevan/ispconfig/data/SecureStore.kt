package eu.welbevan.ispconfig.data

import android.content.Context

/**
 * Zugangsdaten und Einstellungen der App in ihrer privaten SharedPreferences-Datei, die
 * xml/keine_sicherung aus Sicherungen heraushält.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString("base_url", "").orEmpty()
        set(value) = prefs.edit().putString("base_url", value).apply()

    var username: String
        get() = prefs.getString("username", "").orEmpty()
        set(value) = prefs.edit().putString("username", value).apply()

    var password: String
        get() = prefs.getString("password", "").orEmpty()
        set(value) = prefs.edit().putString("password", value).apply()

    /** Eingerichtet, sobald Adresse, Benutzer und Passwort gesetzt sind. */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    /** App-Sperre; gilt, solange nichts anderes gespeichert ist. */
    var requireBiometric: Boolean
        get() = prefs.getBoolean("require_biometric", true)
        set(value) = prefs.edit().putBoolean("require_biometric", value).apply()

    /** Abstand der Hintergrundprüfung; 15 Minuten ist das Minimum von WorkManager. */
    var pollMinutes: Int
        get() = prefs.getInt("poll_minutes", 15)
        set(value) = prefs.edit().putInt("poll_minutes", value).apply()

    /** Cursor der Hintergrundprüfung für [PanelBanFilter]; 0 bis zum ersten Lauf. */
    var banCursor: Long
        get() = prefs.getLong("ban_cursor", 0L)
        set(value) = prefs.edit().putLong("ban_cursor", value).apply()
}
