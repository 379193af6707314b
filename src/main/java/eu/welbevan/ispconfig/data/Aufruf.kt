package eu.welbevan.ispconfig.data

/** Wo eine Listenseite aufgerufen wurde. */
enum class Aufruf { STANDARD, KUNDE }
