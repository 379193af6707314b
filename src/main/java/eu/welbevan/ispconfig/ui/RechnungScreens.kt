package eu.welbevan.ispconfig.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import eu.welbevan.ispconfig.data.RechnungKurz
import java.io.File

// PLACEHOLDER
@Composable
fun KundenMenu(onKunden: () -> Unit, onRechnungen: () -> Unit) { TODO() }
fun rechnungsTitel(ui: RechnungenUi): String = TODO()
@Composable
fun RechnungenBereich(ui: RechnungenUi, vm: RechnungenViewModel) { TODO() }
@Composable
fun RechnungKarte(rechnung: RechnungKurz, onOpen: () -> Unit) { TODO() }
fun pdfSeiten(datei: File): List<ImageBitmap> = TODO()
