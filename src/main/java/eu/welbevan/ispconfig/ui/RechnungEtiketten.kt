/*
 * Holds reusable Compose content lambdas that each draw a fixed German label or an icon. The
 * receiver type sets where a lambda can go: RowScope ones are for row-based slots such as button
 * content, LazyItemScope only inside a lazy list item, and receiver-less ones anywhere. No state
 * is kept, and each lambda is created once with the object and reused on every call.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object RechnungEtiketten {
  internal val kunden: @Composable RowScope.() -> Unit = {
    Text(text = "Kunden")
  }

  internal val rechnungen: @Composable RowScope.() -> Unit = {
    Text(text = "Rechnungen")
  }

  /**
   * Fills the item's width with 24 dp padding and centres the spinner horizontally in that item.
   */
  internal val ladekreis: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier
          .fillMaxWidth()
          .padding(24.dp),
      contentAlignment = Alignment.Center
    ) { 
      CircularProgressIndicator()
    }
  }

  internal val kundeSuchen: @Composable () -> Unit = {
    Text(text = "Kunde suchen")
  }

  /**
   * The icon is the only content here, so its description is the accessible label.
   */
  internal val positionEntfernen: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Position entfernen")
  }

  internal val positionHinzufuegen: @Composable RowScope.() -> Unit = {
    Text(text = "Position hinzufügen")
  }

  internal val abschliessen: @Composable RowScope.() -> Unit = {
    Text(text = "Abschließen")
  }

  internal val pdfAnsehen: @Composable RowScope.() -> Unit = {
    Text(text = "PDF ansehen")
  }

  internal val alsBezahlt: @Composable RowScope.() -> Unit = {
    Text(text = "Als bezahlt markieren")
  }

  /**
   * Shows the same text as positionAbbrechen but is a separate value, so changing one leaves the
   * other alone.
   */
  internal val sendenAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  internal val senden: @Composable RowScope.() -> Unit = {
    Text(text = "Senden")
  }

  internal val positionAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  internal val vorlageSuchen: @Composable () -> Unit = {
    Text(text = "Vorlage suchen")
  }

  internal val beschreibung: @Composable () -> Unit = {
    Text(text = "Beschreibung *")
  }

  internal val menge: @Composable () -> Unit = {
    Text(text = "Menge *")
  }

  internal val steuerAuto: @Composable () -> Unit = {
    Text(text = "Automatisch nach Land des Kunden (USt-IdNr. zählt dabei nicht)")
  }

  /**
   * The icon has no description because the following text names the action. The two leading
   * spaces in the text make the gap after the icon, since no spacer is used.
   */
  internal val teilen: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Share, contentDescription = null)
    Text(text = "  Teilen")
  }
}
