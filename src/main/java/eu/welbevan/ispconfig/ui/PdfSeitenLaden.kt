/*
 * Opens the file read-only, renders every page in order into a bitmap twice its size, and returns
 * the bitmaps as Compose images. For example, a 612×792 page becomes 1224×1584. Because of use,
 * the descriptor, the renderer and each page are closed when done.
 */
package eu.welbevan.ispconfig.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/** Lädt die Seiten einer PDF-Datei als Bilder in doppelter Auflösung, auf weißem Grund. */
fun pdfSeitenLaden(datei: File): List<ImageBitmap> =
    ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { pdf ->
            (0 until pdf.pageCount).map { i ->
                pdf.openPage(i).use { seite ->
                    val bild = Bitmap.createBitmap(seite.width * 2, seite.height * 2, Bitmap.Config.ARGB_8888)
                    // A new ARGB bitmap starts out transparent, so this fill gives pages without
                    // their own background a white ground.
                    bild.eraseColor(Color.WHITE)
                    seite.render(bild, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bild.asImageBitmap()
                }
            }
        }
    }
