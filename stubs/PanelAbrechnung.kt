// Stand-in for the ISPConfig panel (not the panel itself): the billing plug-in's
// `billing_invoice_*` methods of PanelStandIn, computed from the in-memory invoices, and a small
// PDF built from them. For tests only.
package eu.welbevan.ispconfig.stubs

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PanelAbrechnung(private val d: PanelDaten) {

    private fun zahl(t: String?) = t?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun positionenVon(r: Map<String, String>) = d.positionen.alle().filter { it["invoice_id"] == r["invoice_id"] }

    private fun netto(p: Map<String, String>) = zahl(p["quantity"]) * zahl(p["price"])

    /** Netto und Brutto auf 2 Stellen gerundet; die Steuer ist die Differenz. */
    private fun summen(r: Map<String, String>): Pair<BigDecimal, BigDecimal> {
        val pos = positionenVon(r)
        val n = pos.fold(BigDecimal.ZERO) { a, p -> a + netto(p) }
        val b = pos.fold(BigDecimal.ZERO) { a, p -> a + netto(p) * (BigDecimal(100) + zahl(p["vat"])) / BigDecimal(100) }
        return n.setScale(2, RoundingMode.HALF_UP) to b.setScale(2, RoundingMode.HALF_UP)
    }

    private fun brutto(r: Map<String, String>) = summen(r).second

    private fun aus(r: Satz) = (r + ("invoice_amount" to brutto(r).toPlainString())).alsJson()

    private fun gedruckt(r: Map<String, String>) = r["status_printed"] == "y"

    private fun offen(r: Map<String, String>) = gedruckt(r) && r["status_paid"] != "y" && r["status_irrecoverable"] != "y"

    private fun statusFilter(status: String): (Map<String, String>) -> Boolean = when (status) {
        "", "alle" -> { _ -> true }
        "offen" -> ::offen
        "entwurf" -> { r -> !gedruckt(r) }
        "bezahlt" -> { r -> r["status_paid"] == "y" }
        "versendet" -> { r -> r["status_sent"] == "y" }
        else -> fehler("Unbekannter Statusfilter: $status")
    }

    /** `<feld>_ab` oder `<feld>_auf` mit feld datum, nummer, betrag oder kunde. */
    private fun sortierung(s: String): Comparator<Satz> {
        val c: Comparator<Satz> = when (s.removeSuffix("_ab").removeSuffix("_auf")) {
            "", "datum" -> compareBy { it["invoice_date"] }
            "nummer" -> compareBy { it["invoice_number"] }
            "betrag" -> compareBy { brutto(it) }
            "kunde" -> compareBy { d.kundenName(it).lowercase() }
            else -> fehler("Unbekannte Sortierung: $s")
        }
        val mitId = c.thenBy { it["invoice_id"]!!.toLong() }
        return if (s.endsWith("_auf")) mitId else mitId.reversed()
    }

    private fun passt(r: Satz, suche: String) = suche.isEmpty() ||
        (listOf(r["invoice_number"], d.kundenName(r), r["contact_name"], r["notes"], d.kunden[r["client_id"]]?.get("customer_no")) +
            positionenVon(r).map { it["description"] }).any { it.orEmpty().contains(suche, ignoreCase = true) }

    private fun rechnung(p: JsonObject, key: String = "invoice_id") = d.rechnungen.muss(p.pflicht(key), "Rechnung")

    private fun entwurf(r: Satz?): Satz {
        if (r == null || gedruckt(r)) fehler("Rechnung ${r?.get("invoice_number")} ist abgeschlossen und lässt sich nicht mehr ändern.")
        return r
    }

    /** Position aus der Eingabe: Brutto-Preise werden netto gespeichert, "auto" nimmt den Regelsatz. */
    private fun position(w: Map<String, String>, alt: Map<String, String>): Map<String, String> {
        val satz = when {
            w["invoice_vat_rate_id"] != null -> d.steuersaetze.muss(w["invoice_vat_rate_id"], "Steuersatz")
            w["vat"] == "auto" || alt.isEmpty() -> d.steuersaetze.alle().first { it["standard"] == "y" }
            else -> d.steuersaetze.muss(alt["invoice_vat_rate_id"], "Steuersatz")
        }
        val neu = (alt + w).toMutableMap()
        for (k in listOf("quantity", "price", "description")) if (neu[k].isNullOrBlank()) fehler("Pflichtwert $k fehlt.")
        for (k in listOf("quantity", "price")) neu[k]!!.trim().toBigDecimalOrNull() ?: fehler("$k ist keine Zahl: ${neu[k]}")
        val prozent = zahl(satz["vat_rate"])
        if (w["_price_includes_vat"] == "y" && w["price"] != null) {
            val preis = zahl(w["price"]).divide(BigDecimal.ONE + prozent.movePointLeft(2), 4, RoundingMode.HALF_UP)
            neu["price"] = preis.stripTrailingZeros().toPlainString()
        }
        neu -= setOf("_price_includes_vat", "invoice_item_id")
        return neu + mapOf("vat" to prozent.toPlainString(), "invoice_vat_rate_id" to satz["invoice_vat_rate_id"]!!)
    }

    fun methoden(): Map<String, Methode> = mapOf(
        "billing_invoice_list" to { p ->
            val f = p["filter"] as? JsonObject ?: JsonObject(emptyMap())
            val kunde = f["client_id"].text()?.trim()
            val status = statusFilter(f["status"].text().orEmpty())
            val vomKunden = d.rechnungen.alle().filter { kunde.isNullOrEmpty() || it["client_id"] == kunde }
            val treffer = vomKunden.filter { status(it) && passt(it, f["suche"].text().orEmpty().trim()) }
                .sortedWith(sortierung(f["sortierung"].text().orEmpty()))
            val offene = vomKunden.filter(::offen)
            buildJsonObject {
                val offset = p["offset"].text()?.toIntOrNull() ?: 0
                put("rechnungen", JsonArray(treffer.drop(offset).take(p["limit"].text()?.toIntOrNull() ?: 50).map(::aus)))
                put("anzahl", treffer.size)
                put("anzahl_offen", offene.size)
                put("summe_offen", offene.fold(BigDecimal.ZERO.setScale(2)) { a, r -> a + brutto(r) }.toPlainString())
            }
        },
        "billing_invoice_get" to { p -> aus(rechnung(p, "primary_id")) },
        "billing_invoice_add" to { p ->
            val kunde = d.kunden.muss(p.pflicht("client_id"), "Kunde")
            val werte = mapOf(
                "invoice_type" to "invoice", "invoice_number" to "", "invoice_date" to "${LocalDate.now()}", "status_printed" to "n",
                "status_sent" to "n", "status_paid" to "n", "status_irrecoverable" to "n", "payment_date" to "0000-00-00", "notes" to "",
            ) + p.params().filterKeys { it == "notes" } + ("client_id" to kunde["client_id"]!!)
            val id = d.rechnungen.neu(werte)
            d.anschriftUebernehmen(d.rechnungen.saetze[id]!!)
            JsonPrimitive(id)
        },
        "billing_invoice_item_get_by_invoice" to { p -> JsonArray(positionenVon(rechnung(p)).map { it.alsJson() }) },
        "billing_invoice_item_add" to { p ->
            val r = entwurf(rechnung(p))
            JsonPrimitive(d.positionen.neu(position(p.params(), emptyMap()) + ("invoice_id" to r["invoice_id"]!!)))
        },
        "billing_invoice_item_update" to { p ->
            val pos = d.positionen.muss(p.pflicht("primary_id"), "Position")
            entwurf(d.rechnungen[pos["invoice_id"]])
            pos.putAll(position(p.params() - "invoice_id", pos))
            JsonPrimitive(1)
        },
        "billing_invoice_item_delete" to { p ->
            val pos = d.positionen.muss(p.pflicht("primary_id"), "Position")
            entwurf(d.rechnungen[pos["invoice_id"]])
            d.positionen.saetze.remove(pos["invoice_item_id"]!!.toLong())
            JsonPrimitive(1)
        },
        "billing_invoice_finalize" to { p ->
            val r = entwurf(rechnung(p))
            if (positionenVon(r).isEmpty()) fehler("Die Rechnung hat keine Positionen.")
            val nr = d.nummer.getValue("naechste").toLong()
            d.nummer["naechste"] = "${nr + 1}"
            r += mapOf(
                "invoice_number" to "${d.nummer["praefix"]}${LocalDate.now().year}-$nr",
                "invoice_date" to "${LocalDate.now()}",
                "status_printed" to "y",
            )
            JsonPrimitive(r["invoice_number"])
        },
        "billing_invoice_send" to { p ->
            val r = rechnung(p)
            if (!gedruckt(r)) fehler("Ein Entwurf lässt sich nicht versenden; erst abschließen.")
            val vorlage = d.nachrichtenvorlagen.muss(p.pflicht("email_template_id"), "Nachrichtenvorlage")
            if (vorlage["template_type"] != "invoice") fehler("${vorlage["template_name"]} ist keine Vorlage für Rechnungen.")
            if (r["email"].isNullOrBlank()) fehler("Der Kunde hat keine E-Mail-Adresse.")
            r["status_sent"] = "y"
            JsonPrimitive(true)
        },
        "billing_invoice_set_status_paid" to { p ->
            val r = rechnung(p)
            if (!gedruckt(r)) fehler("Ein Entwurf kann nicht bezahlt sein.")
            val bezahlt = p["status"].text() != "n"
            r["status_paid"] = if (bezahlt) "y" else "n"
            r["payment_date"] = if (bezahlt) "${LocalDate.now()}" else "0000-00-00"
            JsonPrimitive(true)
        },
        "billing_invoice_get_pdf" to { p -> JsonPrimitive(Base64.getEncoder().encodeToString(pdf(rechnung(p)))) },
        "billing_invoice_vat_rate_get" to { p -> waehle(d.steuersaetze.alle(), "invoice_vat_rate_id", p["primary_id"]) },
        "billing_invoice_item_template_get" to { p -> waehle(d.positionsvorlagen.alle(), "invoice_item_template_id", p["primary_id"]) },
        "billing_invoice_message_template_get" to { p ->
            waehle(d.nachrichtenvorlagen.alle(), "invoice_message_template_id", p["primary_id"])
        },
    )

    // ---- PDF ------------------------------------------------------------------------------

    private fun euro(b: BigDecimal) = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.GERMANY)).format(b) + " €"

    private fun pdf(r: Satz): ByteArray {
        val (netto, brutto) = summen(r)
        val zeilen = mutableListOf(
            if (gedruckt(r)) "Rechnung ${r["invoice_number"]}" else "Rechnungsentwurf",
            "Datum: ${r["invoice_date"]}",
            "Kunde: ${d.kundenName(r)}, Nr. ${d.kunden[r["client_id"]]?.get("customer_no").orEmpty()}",
            "${r["street"]}, ${r["zip"]} ${r["city"]}",
            "",
        )
        positionenVon(r).forEachIndexed { i, p ->
            zeilen += "${i + 1}. ${p["quantity"]} x ${p["description"]} je ${euro(zahl(p["price"]))} netto, ${p["vat"]} % MwSt.: ${euro(netto(p))}"
        }
        zeilen += listOf("", "Netto: ${euro(netto)}", "MwSt.: ${euro(brutto - netto)}", "Gesamt: ${euro(brutto)}")
        if (r["status_paid"] == "y") zeilen += "Bezahlt am ${r["payment_date"]}."
        return pdfAus(zeilen)
    }

    /** Ein einseitiges, gültiges PDF (A4, Helvetica, WinAnsi) mit den Zeilen. */
    private fun pdfAus(zeilen: List<String>): ByteArray {
        val cp = charset("windows-1252")
        val text = zeilen.joinToString("") { "(${it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj T*\n" }
        val inhalt = "BT /F1 11 Tf 14 TL 50 790 Td\n${text}ET".toByteArray(cp)
        val objekte = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        ).map { it.toByteArray(cp) } + ("<< /Length ${inhalt.size} >>\nstream\n".toByteArray(cp) + inhalt + "\nendstream".toByteArray(cp))
        val aus = ByteArrayOutputStream()
        aus.write("%PDF-1.4\n".toByteArray(cp))
        val stellen = objekte.mapIndexed { i, o ->
            aus.size().also { aus.write("${i + 1} 0 obj\n".toByteArray(cp) + o + "\nendobj\n".toByteArray(cp)) }
        }
        val xref = aus.size()
        aus.write(
            ("xref\n0 6\n0000000000 65535 f \n" + stellen.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray(cp),
        )
        return aus.toByteArray()
    }
}
