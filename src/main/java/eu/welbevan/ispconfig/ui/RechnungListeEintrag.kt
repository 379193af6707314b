/*
 * Renders one RechnungKurz as a RechnungKarte; clicking the card passes its id to
 * vm.rechnungOeffnen.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import eu.welbevan.ispconfig.data.RechnungKurz

class RechnungListeEintrag(private val items: List<RechnungKurz>, private val vm: RechnungenViewModel) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val rechnung = items[index]
        RechnungKarte(rechnung, { vm.rechnungOeffnen(rechnung.id) })
    }
}
