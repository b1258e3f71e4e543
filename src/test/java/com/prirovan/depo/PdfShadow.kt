package com.prirovan.depo

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test host only: Robolectric has no native PDF writer, so this shadow stands in for PdfDocument's native part.
 * It writes a PDF header and one marker line per finished page, which [pages] counts.
 */
@Implements(PdfDocument::class)
class PdfShadow {
    private var pages = 0
    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeClose(ptr: Long) {}
    @Implementation fun nativeFinishPage(ptr: Long) { pages++ }
    @Implementation fun nativeWriteTo(ptr: Long, out: OutputStream, chunk: ByteArray) =
        out.write(("%PDF-1.4\n" + "%page\n".repeat(pages)).toByteArray())

    companion object {
        /** A page draws on a plain canvas of Robolectric's own. */
        @JvmStatic @Implementation fun nativeStartPage(ptr: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            Canvas::class.java.getMethod("getNativeCanvasWrapper").invoke(Canvas()) as Long
        fun pages(f: File) = f.readLines().count { it == "%page" }
    }
}
