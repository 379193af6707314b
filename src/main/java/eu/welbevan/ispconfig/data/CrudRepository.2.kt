package eu.welbevan.ispconfig.data

/**
 * Callers must check the Result for failure before using the list.
 */
interface CrudRepository<T> {
    suspend fun list(): Result<List<T>>
}
