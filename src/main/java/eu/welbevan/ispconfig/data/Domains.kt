package eu.welbevan.ispconfig.data

/** Domain-Endungen zur Auswahl. */
val DOMAIN_ENDUNGEN = listOf("de", "eu", "com", "net", "org", "info", "at", "ch", "io")

/** Vorauswahl der Endungen. */
val DOMAIN_ENDUNGEN_VORWAHL = setOf("de", "eu", "com")
