/*
 * Maps a list index to the key that the given function computes for that KundeInfo.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.KundeInfo

class KundeWaehlenKeyAdapter(private val key: (KundeInfo) -> Any, private val items: List<KundeInfo>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
