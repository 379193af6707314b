package eu.welbevan.ispconfig.ui

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/** Lädt die Seiten einer PDF-Datei als Bilder. */
fun pdfSeitenLaden(datei: File): List<ImageBitmap> = pdfSeiten(datei)
