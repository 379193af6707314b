/*
 * Maps a list index to the content type that the given function computes for the RechnungKurz at
 * that index.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.RechnungKurz

class RechnungListeContentTypeAdapter(private val contentType: (RechnungKurz) -> Any?, private val items: List<RechnungKurz>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
