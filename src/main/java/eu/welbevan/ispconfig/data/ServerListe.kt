/*
 * Keyed comparators and predicates over ServerState that drive sorting, filtering and text search
 * of the server overview.
 */
package eu.welbevan.ispconfig.data

/** Sortier- und Filter-Regeln der Server-Übersicht. */
object ServerListe {

    /** Höchster Schweregrad zuerst, bei gleichem Zustand stille Agents vor erreichbaren, dann nach Name */
    val sortierungen: List<Sortierart<ServerState>> = listOf(
        Sortierart("zustand", "Zustand (schlimmste zuerst)", compareByDescending<ServerState> {
            // Descending on the boolean puts true, meaning offline, ahead of false.
            it.severity.rank
        }.thenByDescending { !it.online }
            .then(Listen.nachText { it.hostname })),
        Sortierart("name", "Name (A bis Z)", Listen.nachText { it.hostname }),
        Sortierart("still", "Am längsten ohne Meldung zuerst", compareByDescending<ServerState> {
            // A missing age becomes Int.MAX_VALUE, so servers that never reported come before any
            // with a known age.
            it.lastSeenMinutes ?: Int.MAX_VALUE
        }.then(Listen.nachText { s -> s.hostname })),
    )

    val filter: List<Filterart<ServerState>> = listOf(
        Filterart("alle", "Alle") { true },
        Filterart("meldungen", "Mit Meldungen") {
            // An offline server with state OK and no problems still passes here.
            it.severity != Severity.OK || !it.online || it.problems.isNotEmpty()
        },
        Filterart("still", "Agent still") { !it.online },
        Filterart("aus", "Überwachung aus") { it.enabled != 1 },
    )

    /**
     * One label per problem, so two problems of the same type yield duplicate texts.
     */
    fun suchtexte(s: ServerState): List<String> =
        listOf(s.hostname) + s.problems.map { monitorTypeLabel(it.type) }
}
