package eu.welbevan.ispconfig.data

/**
 * An ISPConfig monitored server with its roles. An empty role matches every server.
 */
data class ServerInfo(val id: String, val name: String, val roles: Set<String> = emptySet()) {
    /**
     * With an empty role, preselect returns an id only when exactly one server exists.
     */
    fun has(role: String) = role.isEmpty() || roles.contains(role)
}
