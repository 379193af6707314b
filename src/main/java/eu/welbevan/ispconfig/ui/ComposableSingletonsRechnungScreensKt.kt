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

/**
 * Every value here is a composable lambda that captures no state, so each instance is built once
 * and the same instance is handed over on every use.
 */
@Suppress("FunctionName", "ObjectLiteralToLambda")
internal object `ComposableSingletons$RechnungScreensKt` {
  internal val `lambda$848584196`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Kunden")
  }

  internal val `lambda$-1209330835`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Rechnungen")
  }

  /**
   * fillMaxWidth makes the indicator center across the full list width, not just its own size.
   */
  internal val `lambda$1511151389`: @Composable() (LazyItemScope.() -> Unit) = {
    Box(
      modifier = Modifier
          .fillMaxWidth()
          .padding(24.dp),
      contentAlignment = Alignment.Center
    ) { 
      CircularProgressIndicator()
    }
  }

  internal val `lambda$-2125757266`: @Composable() (() -> Unit) = {
    Text(text = "Kunde suchen")
  }

  /**
   * This icon has no visible text beside it, so contentDescription is what accessibility services
   * read out.
   */
  internal val `lambda$-317026984`: @Composable() (() -> Unit) = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Position entfernen")
  }

  internal val `lambda$468077618`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Position hinzufügen")
  }

  internal val `lambda$235811504`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abschließen")
  }

  internal val `lambda$-1700184391`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "PDF ansehen")
  }

  internal val `lambda$320926422`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Als bezahlt markieren")
  }

  internal val `lambda$1592708914`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val `lambda$-439051767`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Senden")
  }

  internal val `lambda$-983924341`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val `lambda$1805185825`: @Composable() (() -> Unit) = {
    Text(text = "Vorlage suchen")
  }

  /**
   * The asterisk is only part of the label text. Nothing here enforces the field.
   */
  internal val `lambda$-519938084`: @Composable() (() -> Unit) = {
    Text(text = "Beschreibung *")
  }

  internal val `lambda$-1859807291`: @Composable() (() -> Unit) = {
    Text(text = "Menge *")
  }

  internal val `lambda$-608616669`: @Composable() (() -> Unit) = {
    Text(text = "Automatisch nach Land des Kunden (USt-IdNr. zählt dabei nicht)")
  }

  /**
   * A null description is used because the "Teilen" text next to the icon already names the
   * action. The two leading spaces in the text are the only gap between icon and text.
   */
  internal val `lambda$-2070277363`: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Default.Share, contentDescription = null)
    Text(text = "  Teilen")
  }
}
