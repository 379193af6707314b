/*
 * Availability states for a domain, each with its German display label.
 */
package eu.welbevan.ispconfig.data

/** Verfügbarkeit einer Domain. */
enum class Verfuegbarkeit(val label: String) {
    FREI("frei"),
    VERGEBEN("vergeben"),
    WARTET("wird gleich geprüft"),
    UNBEKANNT("nicht prüfbar"),
}
