/*
 * Content-type function that returns null for any item.
 */
package eu.welbevan.ispconfig.ui

object RechnungListeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
