package eu.welbevan.ispconfig.data

/** Ein benannter Filter für Listeneinträge. */
class Filterart<T>(val id: String, val label: String, val passt: (T) -> Boolean)
