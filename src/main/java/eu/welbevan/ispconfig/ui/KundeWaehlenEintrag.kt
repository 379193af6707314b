/*
 * Renders one KundeInfo entry of a lazy list as a full-width outlined button, and hands the entry
 * to onWahl when it is clicked.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eu.welbevan.ispconfig.data.KundeInfo

class KundeWaehlenEintrag(private val items: List<KundeInfo>, private val beschaeftigt: Boolean, private val onWahl: (KundeInfo) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val kunde = items[index]
        // Every entry is disabled while beschaeftigt is true.
        OutlinedButton(onClick = { onWahl(kunde) },
            modifier = Modifier.fillMaxWidth(), enabled = !beschaeftigt) {
            // A blank kundennummer is dropped, so no trailing " · " separator is shown next to the
            // name.
            Text(listOfNotNull(kunde.name, kunde.kundennummer.takeIf { it.isNotBlank() })
                .joinToString(" · "))
        }
    }
}
