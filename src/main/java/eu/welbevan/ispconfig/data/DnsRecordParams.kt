package eu.welbevan.ispconfig.data

object DnsRecordParams {

    /**
     * Update existing DNS record. Uses the id of [zone] when it is present and not blank,
     * otherwise falls back to the zone of the existing record. The type is taken from
     * [values], falling back to the existing record's type.
     */
    fun forUpdate(
        values: Map<String, String>,
        existing: Map<String, String>,
        zone: Map<String, String>?
    ): Map<String, String> {
        // A blank zone id counts as absent, so the existing record's zone is kept.
        val zoneId = zone?.get("id")?.takeIf { it.isNotBlank() } ?: existing["zone"].orEmpty()
        val type = values["type"] ?: existing["type"].orEmpty()
        // On a map plus, the right-hand entries win, so the resolved type and zone replace those
        // keys in values.
        return values + mapOf(
            "type" to type,
            "zone" to zoneId
        )
    }

    /**
     * Create a new DNS record. Forces zone+server_id from the given zone regardless
     * of any `zone`/`server_id` keys in [values]; missing entries become empty strings.
     */
    fun forCreate(
        values: Map<String, String>,
        zone: Map<String, String>?
    ): Map<String, String> {
        val z = zone ?: emptyMap()
        return values + mapOf(
            "zone" to (z["id"] ?: ""),
            "server_id" to (z["server_id"] ?: "")
        )
    }
}
