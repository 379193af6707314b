package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import eu.welbevan.ispconfig.data.RechnungKurz

/**
 * Shows one invoice card per index.
 */
class RechnungListeEintrag(private val items: List<RechnungKurz>, private val vm: RechnungenViewModel) {
    @Composable
    fun invoke(p1: LazyItemScope, p2: Int) {
        val rechnung = items[p2]
        // A click opens the invoice by its id.
        RechnungKarte(rechnung, { vm.rechnungOeffnen(rechnung.id) })
    }
}
