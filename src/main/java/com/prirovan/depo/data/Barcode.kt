/*
 * Makes store barcodes that start with 2900000 and end in a valid check digit, turns a 13-digit
 * code into its 95-module bar pattern, and draws product labels onto an A4 PDF. next finds the
 * highest serial already in use and moves upward until it reaches a code that is not in the used
 * set. labels repeats each Label count times, fills a 3×8 grid one page at a time, and draws bars
 * only for codes that valid13 accepts. The PDF goes into cacheDir/out, and the document is closed
 * even if writing fails.
 */
package com.prirovan.depo.data

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream

/** EAN-13 üretimi ve etiket PDF'i. Üretilen kodlar 2900000 ile başlar ve
 *  geçerli EAN-13 sağlama hanesiyle biter. */
object Barcode {

    // EAN-13 modül örüntüleri: L ve G soldan, R sağdan.
    private val L = listOf("0001101", "0011001", "0010011", "0111101", "0100011",
                           "0110001", "0101111", "0111011", "0110111", "0001011")
    private val G = listOf("0100111", "0110011", "0011011", "0100001", "0011101",
                           "0111001", "0000101", "0010001", "0001001", "0010111")
    private val R = listOf("1110010", "1100110", "1101100", "1000010", "1011100",
                           "1001110", "1010000", "1000100", "1001000", "1110100")
    private val PARITY = listOf("LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
                                "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL")

    /** 12 haneli gövdenin sağlama hanesi. */
    fun check(d12: String): Int {
        var s = 0
        // Even indexes weigh 1 and odd indexes weigh 3. For "290000000001" the sum is 2 + 9·3 +
        // 1·3 = 32, which gives a check digit of (10 − 2) % 10 = 8.
        d12.forEachIndexed { i, c -> s += (c - '0') * (if (i % 2 == 0) 1 else 3) }
        // The outer % 10 turns a sum that ends in 0 into a check digit of 0 instead of 10.
        return (10 - s % 10) % 10
    }

    /**
     * The length and digit tests short-circuit, so check only runs on 13 digit characters.
     */
    fun valid13(code: String): Boolean =
        code.length == 13 && code.all { it.isDigit() } &&
            check(code.take(12)) == code.last() - '0'

    /** "2900000" ile başlayan 13 haneli kodlardaki en büyük sıra numarasından
     *  sonraki, kullanılmamış ilk geçerli kodu üretir. */
    fun next(used: Collection<String>): String {
        val set = used.toHashSet()
        // The serial is the five digits at positions 7–11, leaving out the check digit. An empty
        // list starts at 0, so the first code gets serial 00001. Codes with other prefixes are
        // skipped here, but the set still stops them from being reused.
        var n = used.filter { it.length == 13 && it.startsWith("2900000") }
            .mapNotNull { it.substring(7, 12).toIntOrNull() }.maxOrNull() ?: 0
        while (true) {
            val d12 = "2900000" + "%05d".format(++n)
            val code = d12 + check(d12)
            if (code !in set) return code
        }
    }

    /** EAN-13 deseni: 3 başlangıç + 6 sol hane + 5 orta ayraç + 6 sağ hane
     *  + 3 bitiş (95 modül). */
    fun bits(code: String): String {
        val d = code.map { it - '0' }
        // The first digit has no bars of its own. It is encoded by the L/G pattern of the six left
        // digits.
        val par = PARITY[d[0]]
        val sb = StringBuilder("101")
        // For example, a first digit of 2 selects "LLGGLG", so the 3rd, 4th and 6th left digits
        // use the G table.
        for (i in 1..6) sb.append(if (par[i - 1] == 'L') L[d[i]] else G[d[i]])
        sb.append("01010")
        for (i in 7..12) sb.append(R[d[i]])
        sb.append("101")
        return sb.toString()
    }

    // ── Etiket PDF'i ────────────────────────────────────────────────────────

    /** Bir sıra etiketi: ürün + etiket sayısı. */
    data class Label(val p: Product, val count: Int)

    /** A4'te 3×8 etiketlik PDF üretir; dosya önbellekteki "out" klasörüne
     *  yazılır. */
    fun labels(c: Context, list: List<Label>, showPrice: Boolean): File {
        val pdf = PdfDocument()
        val w = 595f; val h = 842f
        val cols = 3; val rows = 8
        val cw = w / cols; val ch = h / rows
        val ink = Paint(Paint.ANTI_ALIAS_FLAG)
        ink.color = android.graphics.Color.BLACK

        /**
         * A negative count is treated as zero labels.
         */
        val all = list.flatMap { l -> List(l.count.coerceAtLeast(0)) { l.p } }
        var page: PdfDocument.Page? = null
        all.forEachIndexed { i, p ->
            val per = cols * rows
            // After every 24 labels the current page is finished and a new one is started. Page
            // numbers start at 1.
            if (i % per == 0) {
                page?.let { pdf.finishPage(it) }
                page = pdf.startPage(
                    PdfDocument.PageInfo.Builder(w.toInt(), h.toInt(), i / per + 1).create())
            }
            val cv = page!!.canvas
            // Index 25 is slot 1 on page 2, which is column 1, row 0.
            val x0 = (i % per % cols) * cw
            val y0 = (i % per / cols) * ch
            val cx = x0 + cw / 2
            val pad = 10f

            // Üst satır: ürün adı
            val title = labelPaint(8.5f, bold = true)
            cv.drawText(labelFit(p.title, title, cw - pad * 2), cx, y0 + pad + 9, title)
            // Renk · kod
            val sub = listOf(p.color, p.code).filter { it.isNotBlank() }.joinToString(" · ")
            var y = y0 + pad + 19
            if (sub.isNotBlank()) {
                val subPaint = labelPaint(6.8f)
                cv.drawText(labelFit(sub, subPaint, cw - pad * 2), cx, y, subPaint)
            }
            y += 4f
            // Barkod — modül en çok 1,6pt
            val code = p.barcode
            // Barkodun altı hücreye göre sabit; fiyat gösterilecekse yer açılır.
            val extra = if (showPrice) 14f else 0f
            // Bars run from y down to by. When a price is shown, 14pt is kept free below them.
            val bx = y; val by = y0 + ch - pad - 9f - extra
            if (valid13(code)) {
                val bits = bits(code)
                // In a 198.3pt cell the module would be (198.3 − 20 − 12) / 95 ≈ 1.75pt. The cap
                // lowers it to 1.6pt, so the barcode is 152pt wide and centred.
                val mod = ((cw - pad * 2 - 12) / 95f).coerceAtMost(1.6f)
                val x0b = cx - 95 * mod / 2
                // Başlangıç, orta ve bitiş koruma çubukları 4pt daha uzun
                bits.forEachIndexed { i, ch2 ->
                    if (ch2 == '1') {
                        // Modules 0–2, 45–49 and 92–94 are the start, middle and end guards. They
                        // extend 4pt further down than the other bars.
                        val guard = i < 3 || (i in 45..49) || i >= 92
                        cv.drawRect(
                            x0b + i * mod, bx, x0b + (i + 1) * mod,
                            by + if (guard) 4 else 0, ink)
                    }
                }
                // The digits are printed in groups of 1, 6 and 6, matching the parity digit and
                // the two halves.
                cv.drawText("${code[0]}  ${code.substring(1, 7)}  ${code.substring(7)}",
                    cx, by + 10, labelPaint(7.5f))
            } else if (code.isNotBlank()) {
                // A code that is not blank but fails validation is printed as plain text in the
                // middle of the bar area.
                cv.drawText(code, cx, (bx + by) / 2, labelPaint(10f, true))
            }
            // Fiyat yalnız showPrice ile
            if (showPrice) cv.drawText(tl(p.sell), cx, y0 + ch - pad, labelPaint(10.5f, true))
        }
        /**
         * The last page is finished after the loop. With no labels no page is started, so this
         * does nothing.
         */
        page?.let { pdf.finishPage(it) }
        val dir = File(c.cacheDir, "out").apply { mkdirs() }
        /**
         * The file is named after today(), so a second run on the same day overwrites it.
         */
        val f = File(dir, "Etiket-${today()}.pdf")
        try { FileOutputStream(f).use { pdf.writeTo(it) } } finally { pdf.close() }
        return f
    }

    private fun labelPaint(size: Float, bold: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = Typeface.create(Typeface.SANS_SERIF,
                if (bold) Typeface.BOLD else Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }

    /** Genişliğe sığmayan metni "…" ile kırpar. */
    private fun labelFit(t: String, p: Paint, w: Float): String {
        if (p.measureText(t) <= w) return t
        var n = t.length
        // Characters are removed one at a time. The loop stops at one character even if the text
        // still does not fit.
        while (n > 1 && p.measureText(t.take(n) + "…") > w) n--
        return t.take(n) + "…"
    }
}
