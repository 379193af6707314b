/*
 * Holds fixed German labels for the domain screens as composable lambdas stored in vals of one
 * object. Each lambda is therefore created once, and the same instance is handed to buttons and
 * text fields on every recomposition. Most take a RowScope receiver to fit a button's content
 * slot. Those without a receiver fit a text field's label parameter.
 */
package eu.welbevan.ispconfig.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button and field labels used by the domain screens. */
object DomainEtiketten {
  internal val websitesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Websites")
  }

  internal val domainsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Domains")
  }

  /**
   * No receiver, so this fits a text field's label parameter rather than a button's RowScope
   * content slot.
   */
  internal val domainNameLabel: @Composable () -> Unit = {
    Text(text = "Name, etwa beispiel oder beispiel.de")
  }

  internal val searchLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Suchen")
  }

  internal val viewOrdersLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Bestellungen ansehen")
  }

  internal val customerSearchLabel: @Composable () -> Unit = {
    Text(text = "Kunde suchen")
  }

  internal val requestOfferLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Angebot holen")
  }

  internal val queryResultLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Ergebnis abfragen")
  }

  internal val placeOrderLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Kostenpflichtig bestellen")
  }

  internal val cancelOrderLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen, nichts bestellen")
  }

  /**
   * Same text as viewOrdersLabel, but a separate lambda; editing one leaves the other unchanged.
   */
  internal val viewOrdersAfterOrderLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Bestellungen ansehen")
  }
}
