package eu.welbevan.ispconfig.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Einheitliche Geld-Logik für Positionen und Rechnungen.
 *
 * Regeln:
 *  - Eingaben akzeptieren Komma ODER Punkt.
 *  - Intern wird mit exaktem [BigDecimal] gerechnet, NICHT mit Double.
 *  - Die deutsche Darstellung ist reine Anzeige.
 */
object Geld {

    /** API-/Rohwert → exakter Betrag. Leer/ungültig → 0. */
    fun aus(text: String?): BigDecimal {
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return BigDecimal.ZERO
        // Comma input like "1,5" fails to parse here and yields zero, not an error.
        return t.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    /**
     * Nutzereingabe → exakter Betrag (Punkt ist kanonisch, Komma ist Bonus).
     * Enthält die Eingabe ein Komma, gilt es als Dezimaltrenner und Punkte als
     * Tausendertrenner. Ungültig → null; erlaubt sind höchstens 9 Vor- und
     * 4 Nachkommastellen.
     */
    fun eingabe(text: String): BigDecimal? {
        val norm = text.trim().replace(" ", "")
            .let { if (it.contains(',')) it.replace(".", "").replace(',', '.') else it }
        if (norm.isEmpty()) return null
        // Also rejects exponent notation and more than 4 decimals, which BigDecimal(String) would
        // accept.
        if (!Regex("""-?\d{1,9}(\.\d{1,4})?""").matches(norm)) return null
        return BigDecimal(norm)
    }

    /** Zeigt einen Geldbetrag deutsch formatiert (nur Anzeige), z. B. "1.234,56 €". */
    fun format(betrag: BigDecimal): String {
        val sym = DecimalFormatSymbols(Locale.GERMANY)
        val fmt = DecimalFormat("#,##0.00", sym)
        // Rounded explicitly first because DecimalFormat would otherwise round HALF_EVEN.
        val betragText = fmt.format(betrag.setScale(2, RoundingMode.HALF_UP))
        return "$betragText €"
    }

    /**
     * Gesamtsummen für die Live-Vorschau. Rundet netto und brutto auf 2 Stellen,
     * die Steuer ergibt sich danach als brutto − netto.
     */
    fun summen(positionen: List<Position>): Summen {
        val nettoRoh = positionen.fold(BigDecimal.ZERO) { acc, p -> acc + p.netto }
        val bruttoRoh = positionen.fold(BigDecimal.ZERO) { acc, p -> acc + p.brutto }
        val netto = nettoRoh.setScale(2, RoundingMode.HALF_UP)
        val brutto = bruttoRoh.setScale(2, RoundingMode.HALF_UP)
        // Derived after rounding so netto plus mwst always equals brutto exactly.
        val mwst = brutto - netto
        return Summen(netto, mwst, brutto)
    }

    /**
     * Wandelt ein ISO-Datum (JJJJ-MM-TT, auch mit Zeitanteil) in die deutsche
     * Anzeige TT.MM.JJJJ. Ohne erkennbares Datum bleibt der Text unverändert.
     */
    fun datum(api: String): String {
        // Uses find, so the first date anywhere in the text wins, even with a time part after it.
        val iso = Regex("""(\d{4})-(\d{2})-(\d{2})""").find(api) ?: return api
        val (jahr, monat, tag) = iso.destructured
        return "$tag.$monat.$jahr"
    }
}
