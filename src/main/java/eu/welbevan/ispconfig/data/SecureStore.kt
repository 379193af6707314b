package eu.welbevan.ispconfig.data

import android.content.Context

// PLACEHOLDER
class SecureStore(context: Context) {
    var baseUrl: String = ""
    var username: String = ""
    var password: String = ""
    val isConfigured: Boolean get() = TODO()
    var requireBiometric: Boolean = true
    var pollMinutes: Int = 15
    var banCursor: Long = 0L
}
