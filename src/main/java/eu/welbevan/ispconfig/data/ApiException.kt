package eu.welbevan.ispconfig.data

import java.io.IOException

/** Ein Fehler mit lesbarer Meldung. */
class ApiException(message: String) : IOException(message)
