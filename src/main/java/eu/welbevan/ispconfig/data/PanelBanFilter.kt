package eu.welbevan.ispconfig.data

object PanelBanFilter {

    const val PANEL_JAIL = "ispconfig-panel"

    data class Result(val newBans: List<SecurityEvent>, val cursor: Long)

    /**
     * Filtert auf neue Bans im Jail ispconfig-panel ueber dem letzten bekannten Cursor.
     */
    fun evaluate(events: List<SecurityEvent>, lastSeenId: Long): Result {
        /**
         * Ids that are not numeric are skipped here, so they never move the cursor.
         */
        val maxId = events.mapNotNull { it.id.toLongOrNull() }.maxOrNull() ?: lastSeenId
        /**
         * The cursor never goes backwards, even if the list is empty or holds only older ids.
         */
        val cursor = maxOf(maxId, lastSeenId)
        // Erst-Lauf: keine Altlast-Liste, nur Cursor stellen.
        if (lastSeenId <= 0L) return Result(emptyList(), cursor)
        val neu = events.filter {
            val id = it.id.toLongOrNull() ?: 0L
            id > lastSeenId && it.jail == PANEL_JAIL && it.action == "banned"
        }.sortedBy { it.id.toLongOrNull() ?: 0L }
        return Result(neu, cursor)
    }
}
