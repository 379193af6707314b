/*
 * Maps a list index to the content type that the given function computes for the KundeInfo at that
 * index.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.KundeInfo

class KundeWaehlenContentTypeAdapter(private val contentType: (KundeInfo) -> Any?, private val items: List<KundeInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
