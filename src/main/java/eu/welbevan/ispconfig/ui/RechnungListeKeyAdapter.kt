/*
 * Maps a list index to the key that the given function computes for that RechnungKurz.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.RechnungKurz

class RechnungListeKeyAdapter(private val key: (RechnungKurz) -> Any, private val items: List<RechnungKurz>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
