/*
 * Tax choice: automatic, or fixed to one tax rate by its id.
 */
package eu.welbevan.ispconfig.data

sealed interface SteuerWahl {
    data object Auto : SteuerWahl
    /** Manuell festgelegter Steuersatz. */
    data class Fest(val steuersatzId: String) : SteuerWahl
}
