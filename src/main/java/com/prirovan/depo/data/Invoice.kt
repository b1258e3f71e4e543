/*
 * Produces the invoice files for one sale: an A4 PDF drawn page by page on an Android PdfDocument
 * canvas, and a UBL-TR XML text, both saved under the cache directory's "out" folder as
 * Fatura-<sale number>. Both outputs take their amounts from Sale.totals() and each item's line().
 * The amounts are Long values that are divided by 100 and printed with two decimals. In the PDF,
 * newPage draws the header, QR code, meta tables and table heading. The item rows then advance a
 * shared y cursor and start a new page when a row would not fit. The totals, the notes box and the
 * footer follow on the last page.
 */
package com.prirovan.depo.data

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/** Bir satış için e-Fatura görünümlü PDF ve UBL-TR XML üretimi. */
object Invoice {

    // ── Sayı biçimi ─────────────────────────────────────────────────────
    /** TR yerel ayarıyla [d] basamaklı sayı metni. */
    private fun dec(v: Double, d: Int = 2) = String.format(TR, "%,.${d}f", v)

    /** Birim fiyat metni: sondaki sıfırlar atılır, virgülden sonra en az iki basamak kalır. */
    private fun unitTxt(v: Double): String {
        // Formats with four decimals, drops trailing zeros, then pads back to two decimals,
        // assuming dec's output uses a comma as the decimal separator. For example, 12.5 becomes
        // "12,5000", then "12,5", then "12,50"; 3.0 becomes "3,", then "3,00"; 1.2345 is kept as
        // is.
        var s = dec(v, 4).trimEnd('0')
        s = if (s.endsWith(',')) s + "00" else if (s.substringAfter(',').length < 2) s + "0" else s
        return s
    }

    /** QR içeriğindeki tutar metni (kuruştan). */
    private fun qrAmount(k: Long) = String.format(Locale.US, "%.2f", k / 100.0)

    /** QR koduna yazılan fatura özeti. */
    private fun qrText(co: Company, s: Sale, t: Totals): String {
        // Builds the QR payload by hand as a flat JSON-style object with a fixed key order; every
        // append before the last one ends with a comma.
        val sb = StringBuilder("{")
        // When the buyer has no tax number, a fixed eleven-digit default is written instead, the
        // same fallback used in the PDF buyer block and in party().
        val kabul = s.cust.taxNo.ifBlank { "11111111111" }
        sb.append("\"vkntckn\":\"${co.vkn}\",\"avkntckn\":\"$kabul\",")
        sb.append("\"senaryo\":\"${co.scenario}\",\"tip\":\"SATIS\",")
        sb.append("\"tarih\":\"${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(s.ts)}\",")
        sb.append("\"no\":\"${s.no}\",\"ettn\":\"${s.ettn}\",\"parabirimi\":\"TRY\",\"malhizmettoplam\":\"${qrAmount(t.baseGross)}\",")
        // Adds one taxable-base and one VAT pair per rate in t.vat. The base is recomputed by
        // summing line().base over the items with that rate: for example, items at 20 with bases
        // 10000 and 5000 give "kdvmatrah(20)":"150.00".
        t.vat.forEach { (pct, ve) ->
            val matrah = s.items.filter { it.vat == pct }.sumOf { it.line().base }
            sb.append("\"kdvmatrah($pct)\":\"${qrAmount(matrah)}\",\"hesaplanankdv($pct)\":\"${qrAmount(ve)}\",")
        }
        // The total is written twice, as tax-inclusive and as payable, and this last field closes
        // the object.
        sb.append("\"vergidahil\":\"${qrAmount(t.total)}\",\"odenecek\":\"${qrAmount(t.total)}\"}")
        return sb.toString()
    }

    // ── PDF: e-Fatura görünümü ──────────────────────────────────────────
    // A4: 595×842 pt, kenar boşluğu 40.
    @Throws(IOException::class)
    fun pdf(c: Context, co: Company, s: Sale): File {
        // One PdfDocument collects every page; it is closed only after it has been written to the
        // file at the end of this method.
        val doc = PdfDocument()
        // Page size and margin are in PDF points; every x and y coordinate below is measured from
        // the top-left corner of the page.
        val W = 595f; val H = 842f; val M = 40f
        val reg = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val gridC = Color.rgb(40, 40, 40)
        val grid = Paint().apply { color = gridC; strokeWidth = 0.7f; style = Paint.Style.STROKE }
        val thick = Paint().apply { color = Color.BLACK; strokeWidth = 2.2f }
        val headTxt = Color.rgb(70, 70, 70)
        // Totals are computed once and shared by the QR payload, the totals block and the
        // amount-in-words note.
        val t = s.totals()
        val taxDate = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(s.ts)
        val taxTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(s.ts)
        val typeLabel = if (co.scenario == "EARSIVFATURA") "e-Arşiv Fatura" else "e-Fatura"
        // The logo is loaded once and drawn on every page; with no logo set, it stays null and the
        // logo area is left empty.
        val logoBmp = co.logo?.let { Photos.load(c, it) }

        // QR kodu; üretilemezse null
        val bitmat = try {
            // Requesting size 0 with margin 0 makes the encoder return its smallest matrix, with
            // one bit per QR module; each page scales that matrix itself. Any failure leaves
            // bitmat null, and the pages are then drawn without a QR code.
            QRCodeWriter().encode(
                qrText(co, s, t), BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.MARGIN to 0,
                    EncodeHintType.CHARACTER_SET to "UTF-8"))
        } catch (e: Throwable) { null }

        // Mal/hizmet tablosu sütunları
        val cw = floatArrayOf(20f, 52f, 110f, 38f, 58f, 32f, 42f, 32f, 49f, 28f, 54f)
        // Headers are indexed in step with cw, so both lists must keep the same length and order.
        val heads = listOf(
            "Sıra No", "", "Mal Hizmet", "Miktar", "Birim Fiyat", "İskonto Oranı", "İskonto Tutarı",
            "KDV Oranı", "KDV Tutarı", "Diğer Vergiler", "Mal Hizmet Tutarı")
        // cx holds the column edges as running sums: cx[0]=40, cx[1]=60, and so on up to
        // cx[11]=555.
        val cx = FloatArray(cw.size + 1); cx[0] = M
        cw.forEachIndexed { i, w -> cx[i + 1] = cx[i] + w }
        val cell = pdfP(bold, reg, 6.6f)
        val headP = pdfP(bold, reg, 6.6f, true, headTxt, Paint.Align.CENTER)

        // page is null until newPage(true) runs; cv() dereferences whichever page is current, so
        // any drawing before the first newPage would throw.
        var page: PdfDocument.Page? = null
        val cv = { page!!.canvas }
        // y is the vertical cursor shared by newPage, tableHead, the row loop and the totals; each
        // of them advances it past what it drew.
        var y = 0f
        var pageNo = 0

        /** Mal/hizmet tablosu başlık satırı; ardından [y] satırın altına ilerler. */
        fun tableHead() {
            val hl = heads.mapIndexed { i, h -> pdfWrap(h, headP, cw[i] - 3f) }
            // Header height follows the tallest wrapped header: 8pt per line plus 6, so a
            // three-line header gives a 30pt row.
            val hh = hl.maxOf { it.size } * 8f + 6f
            for (i in cw.indices) {
                cv().drawRect(cx[i], y, cx[i + 1], y + hh, grid)
                // Vertically centers each header's lines within the row; 6.2 moves the first
                // baseline down from the top of its text block.
                val top = y + (hh - hl[i].size * 8f) / 2 + 6.2f
                hl[i].forEachIndexed { li, txt ->
                    cv().drawText(txt, (cx[i] + cx[i + 1]) / 2, li * 8f + top, headP)
                }
            }
            // Draws a heavier outline around the whole header row, over the thin cell borders.
            cv().drawRect(M, y, cx.last(), y + hh,
                Paint().apply { color = Color.BLACK; strokeWidth = 1.4f; style = Paint.Style.STROKE })
            y += hh
        }

        /** Yeni sayfa: başlık bandı + meta bloğu + (yalnız ilk sayfada) alıcı satırı;
         *  ardından tablo başlığı çizilir. */
        fun newPage(first: Boolean) {
            // The previous page is finished before the next one is started, because PdfDocument
            // keeps only one page open at a time.
            page?.let { doc.finishPage(it) }
            // Page numbers start at 1 and increase by one each time a page is created.
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), pageNo).create())
            // üst çizgi ve firma bilgileri
            cv().drawLine(M, 26f, M + 190f, 26f, thick)
            // ly is the company block's own cursor, advanced 9pt for each wrapped line.
            var ly = 40f
            val sp = pdfP(bold, reg, 6.8f)
            // Blank optional fields become null and are filtered out, so they leave no empty
            // lines; the title always prints, using a placeholder when it is blank.
            listOf(
                co.title.ifBlank { "FİRMA ÜNVANI (Ayarlar'dan girin)" },
                co.address.ifBlank { null },
                listOf(co.district, co.city).filter { it.isNotBlank() }.joinToString("/ ").ifBlank { null },
                co.phone.ifBlank { null }?.let { "" + it },
                co.web.ifBlank { null }?.let { "Web Sitesi: $it" },
                co.email.ifBlank { null }?.let { "E-Posta: $it" },
                co.taxOffice.ifBlank { null }?.let { "Vergi Dairesi: $it" },
                co.tradeReg.ifBlank { null }?.let { "" + it },
                co.mersis.ifBlank { null }?.let { "" + it },
                co.vkn.ifBlank { null }?.let { "${if (it.length == 11) "" else ""}$it" },
            ).filterNotNull().forEach { line ->
                pdfWrap(line, sp, 188f).forEach { cv().drawText(it, M, ly, sp); ly += 9f }
            }
            // A small gap is left below the last line before drawing the closing rule under the
            // company block.
            ly += 1f
            cv().drawLine(M, ly, M + 190f, ly, thick)
            // simge
            logoBmp?.let {
                val box = 64f
                // Scales the logo to fit a 64pt box while keeping its aspect ratio: a 128×64
                // bitmap gets k=0.5 and is drawn 64×32, centered horizontally at x=296 and placed
                // 16pt lower to center it vertically.
                val k = minOf(box / it.width, box / it.height)
                val dw = it.width * k; val dh = it.height * k
                cv().drawBitmap(it, null,
                    RectF(296f - dw / 2, 40f + (box - dh) / 2, 296f + dw / 2, 40f + (box - dh) / 2 + dh),
                    Paint(Paint.FILTER_BITMAP_FLAG))
            }
            // e-belge başlığı + meta
            cv().drawText(typeLabel, 296f, 114f,
                pdfP(bold, reg, 9f, true, Color.rgb(60, 60, 60), Paint.Align.CENTER))
            // A cancelled sale gets a red mark under the document title on every page.
            if (s.cancelled) cv().drawText("İPTAL", 296f, 128f,
                pdfP(bold, reg, 11f, true, Color.rgb(190, 30, 30), Paint.Align.CENTER))
            // Right-hand key/value table placed at x=338, from y=10; rows whose value is null are
            // dropped. ry is the table's bottom edge.
            val ry = pdfKvTable(bold, reg, cv, grid, 298f + 40f, 10f, 42f, 74f, listOf(
                co.web.ifBlank { null }?.let { "Web Adresi:" to it },
                "" to s.pay,
                "Ödeme Tarihi:" to SimpleDateFormat("yyyy-MM-dd", Locale.US).format(s.ts),
                s.delivery?.let { "Teslim Tarihi:" to it },
                if (s.install) "Kurulum:" to "Yapılacak" else null,
            ).filterNotNull(), 6.2f, false)
            // QR
            bitmat?.let { m ->
                val qs = 86f; val cell3 = qs / m.width
                // The QR is placed against the right margin, shifted 4pt outward, near the top of
                // the page.
                val qx = W - M - qs + 4f; val qy = 12f
                val qp = Paint().apply { color = Color.BLACK }
                for (yy in 0 until m.height) for (xx in 0 until m.width) if (m.get(xx, yy))
                    // Each dark module is drawn as a square 0.2pt larger than its cell, so
                    // neighboring squares overlap slightly.
                    cv().drawRect(qx + xx * cell3, qy + yy * cell3, qx + xx * cell3 + cell3 + 0.2f,
                        qy + yy * cell3 + cell3 + 0.2f, qp)
            }
            // The content below starts 10pt under the lowest of the company block, the right table
            // and the title area (y=112).
            y = maxOf(ly, ry, 112f) + 10f

            // The buyer block and the document meta table appear only on the first page; later
            // pages go straight from the header to the table heading.
            if (first) {
                // Alıcı bloğu
                cv().drawLine(M, y, M + 190f, y, thick)
                // ay is the buyer block's cursor, independent of ly.
                var ay = y + 12f
                cv().drawText("SAYIN", M, ay, pdfP(bold, reg, 7f, true))
                ay += 9f
                val cu = s.cust
                // A blank name becomes the consumer default; the e-mail and phone lines are always
                // kept, even when empty, while blank address and tax office lines are dropped.
                listOf(
                    cu.name.ifBlank { "Nihai Tüketici" },
                    cu.address.ifBlank { null },
                    listOf(cu.district, cu.city).filter { it.isNotBlank() }.joinToString(" ").ifBlank { null },
                    "",
                    "E-Posta: ${cu.email}",
                    cu.phone,
                    cu.taxOffice.ifBlank { null }?.let { "Vergi Dairesi: $it" },
                    "${if (cu.taxNo.length == 10) "" else ""}${cu.taxNo.ifBlank { "11111111111" }}",
                ).filterNotNull().forEach { line ->
                    pdfWrap(line, sp, 270f).forEach { cv().drawText(it, M, ay, sp); ay += 9f }
                }
                // The buyer block is closed with a rule, then the line holding s.ettn is written
                // 12pt below it.
                ay += 1f
                cv().drawLine(M, ay, M + 190f, ay, thick)
                ay += 12f
                cv().drawText("", M, ay, pdfP(bold, reg, 6.8f, true))
                cv().drawText(s.ettn, M + 22f, ay, pdfP(bold, reg, 6.8f))
                // Meta tablo
                val mEnd = pdfKvTable(bold, reg, cv, grid, W - M - 140f, y + 6f, 66f, 74f, listOf(
                    "Özelleştirme No:" to "",
                    "Senaryo:" to co.scenario,
                    "Fatura Tipi:" to "SATIS",
                    "Belge No:" to s.no,
                    "Düzenleme Tarihi:" to taxDate,
                    "Düzenleme Zamanı:" to taxTime,
                ), 6.6f, true)
                // The table heading starts below whichever is lower: the buyer block or the meta
                // table.
                y = maxOf(ay + 8f, mEnd + 10f)
            }

            // Mal/hizmet tablosu başlığı
            tableHead()
        }

        // The first page must exist before any row is drawn, since cv() reads page.
        newPage(true)

        // ── Mal/hizmet satırları ──
        val rightCell = pdfP(bold, reg, 6.6f, align = Paint.Align.RIGHT)

        // Each item becomes one table row; its cell texts follow the column order of heads.
        s.items.forEachIndexed { i, it ->
            val ln = it.line()
            // Removes VAT from the discount amount and truncates the result: a discount of 1200 at
            // 20 becomes 1000.
            val dm = (ln.disc / (1 + it.vat / 100.0)).toLong()
            val cells = listOf(
                "${i + 1}", it.code,
                it.name + (if (it.serials.isNotEmpty()) "\nSeri No: ${it.serials.joinToString(", ")}" else ""),
                "${it.qty} Adet",
                unitTxt(ln.unitBase), "%" + dec(it.disc, 0), money(dm),
                "%" + dec(it.vat.toDouble(), 2), money(ln.vatAmt), "",
                money(ln.base))
            // Each cell is wrapped to its column width minus 4pt of padding; the row takes the
            // height of its tallest cell.
            val wrapped = cells.mapIndexed { idx, txt -> pdfWrap(txt, cell, cw[idx] - 4f) }
            val lines = wrapped.maxOf { it.size }
            // Row height is 8.2pt per line plus 5, so a two-line row is 21.4pt tall.
            val h = lines * 8.2f + 5f

            // If the row would pass y=782 (H-60), a continuation page is started; it repeats the
            // header, QR and table heading and moves y below them.
            if (y + h > H - 60f) newPage(false)

            cw.forEachIndexed { ci, w ->
                cv().drawRect(cx[ci], y, cx[ci + 1], y + h, grid)
                // Columns from quantity onward are right-aligned against the cell's right edge;
                // the number, code and name columns are left-aligned.
                val isR = ci >= 3
                wrapped[ci].forEachIndexed { li, txt ->
                    if (isR) cv().drawText(txt, cx[ci + 1] - 2f, y + 8f + li * 8.2f, rightCell)
                    else cv().drawText(txt, cx[ci] + 2f, y + 8f + li * 8.2f, cell)
                }
            }
            // y moves to the bottom of the row just drawn, which is the top of the next row or of
            // the totals.
            y += h
        }
        // tablonun alt çizgisi
        cv().drawRect(M, y - 0.1f, cx.last(), y, grid)

        // ── Toplam blokları; sığmazsa yeni sayfa ──
        val totRows = buildList {
            add("Mal Hizmet Toplam Tutarı" to money(t.baseGross))
            add("Toplam İskonto" to money(t.disc))
            add("KDV Matrahı" to money(t.base))
            t.vat.forEach { (pct, ve) ->
                add("Hesaplanan KDV(%${dec(pct.toDouble(), 2)})" to money(ve))
            }
            add("Vergiler Dahil Toplam Tutar" to money(t.total))
            add("Ödenecek Tutar" to money(t.total))
        }
        // Reserves 11pt per totals row plus 200pt for the notes box; with 7 rows, a new page
        // starts when y is past 545.
        if (y + totRows.size * 11 + 200 > H - 20f) newPage(false)
        y += 12f
        // The totals block starts at x=315: a 180pt label column, then a 60pt value column that
        // ends at the right margin.
        val tx0 = W - M - 240f
        val tlw = 180f
        val lpb = pdfP(bold, reg, 6.8f, true, align = Paint.Align.RIGHT)
        val vpr = pdfP(bold, reg, 6.8f, align = Paint.Align.RIGHT)
        // Both cells of a row are 11pt tall; the label is right-aligned against the divider and
        // the value against the right margin.
        totRows.forEach { (lab, vv) ->
            cv().drawRect(tx0, y, tx0 + tlw, y + 11f, grid)
            cv().drawRect(tx0 + tlw, y, W - M, y + 11f, grid)
            cv().drawText(lab, tx0 + tlw - 2f, y + 8f, lpb)
            cv().drawText(vv, W - M - 2f, y + 8f, vpr)
            y += 11f
        }
        // Draws a heavier outline around all totals rows, measured back from y by rows×11.
        cv().drawRect(tx0, y - totRows.size * 11f, W - M, y,
            Paint().apply { color = Color.BLACK; strokeWidth = 1.4f; style = Paint.Style.STROKE })
        y += 14f

        // ── Not satırları (kutu içinde) ──
        val boxTop = y
        val np = pdfP(bold, reg, 6.8f)
        val nb = pdfP(bold, reg, 7f, true)
        var ny = boxTop + 12f
        val tx = M + 14f
        // Writes one wrapped note line block at tx and advances ny by gap for each wrapped line;
        // usable width is 487pt.
        fun pdfNote(t2: String, pp: Paint = np, gap: Float = 9f) {
            pdfWrap(t2, pp, W - 2 * M - 28f).forEach { cv().drawText(it, tx, ny, pp); ny += gap }
        }
        // The amount in words is always the first note; the footer lines, sale number and optional
        // IBAN, delivery and note lines follow.
        pdfNote(inWords(t.total))
        // The company footer is split into lines, and blank lines are skipped.
        co.footer.split("\n").filter { it.isNotBlank() }.forEach { pdfNote(it) }
        pdfNote("Satış No : ${s.no}")
        if (co.iban.isNotBlank()) pdfNote("IBAN: ${co.iban}")
        s.delivery?.let { pdfNote("Teslimat: $it${if (s.install) " · Kurulum yapılacak" else ""}") }
        if (s.note.isNotBlank()) pdfNote("Not: ${s.note}")
        // Leaves extra space before the return section.
        ny += 10f
        // İade bilgisi alanları (yer varsa)
        if (ny < H - 190f) {
            pdfNote("Mal İade Edilen :", nb, gap = 18f)
            listOf(
                "Adı Soyadı:",
                "Adresi:",
                "",
            ).forEach { cv().drawText(it, tx + 16f, ny, np); ny += 18f }
            pdfNote("İade Edilen Malın:", nb, gap = 18f)
            listOf(
                "Cinsi:",
                "Miktarı:",
                "Birim Fiyat:",
                "Tutar:",
            ).forEach { cv().drawText(it, tx + 16f, ny, np); ny += 18f }
        }
        // The side edges run at least to y=802, so the box reaches near the bottom of the page
        // even when there are few notes.
        val boxBottom = maxOf(ny + 6f, H - 40f)
        val bx = Paint().apply { color = Color.BLACK; strokeWidth = 1.4f; style = Paint.Style.STROKE }
        cv().drawLine(M, boxTop, W - M, boxTop, bx)
        cv().drawLine(M, boxTop, M, boxBottom, bx)
        cv().drawLine(W - M, boxTop, W - M, boxBottom, bx)

        // ── Alt: sistem satırı (sayfa altı) ──
        cv().drawText("Bu belge Depo uygulamasıyla hazırlanmıştır. " +
            "Resmî e-Arşiv/e-Fatura kaydı entegratör üzerinden yapılır.", W / 2, H - 18f,
            pdfP(bold, reg, 5.6f, align = Paint.Align.CENTER, color = Color.rgb(120, 120, 120)))
        // Son sayfayı kapat
        doc.finishPage(page!!)

        // Output goes to cache/out, and the file name depends only on the sale number, so
        // generating the same sale again replaces the earlier PDF.
        val dir = File(c.cacheDir, "out").apply { mkdirs() }
        val f = File(dir, "Fatura-${s.no}.pdf")
        // The document is closed even if writing fails; the IOException then propagates to the
        // caller, as declared.
        try { f.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        return f
    }

    /**
     * Every call creates a new anti-aliased Paint; b chooses the bold typeface, and the default
     * alignment is left.
     */
    private fun pdfP(bold: Typeface, reg: Typeface, size: Float, b: Boolean = false,
                      color: Int = Color.BLACK, align: Paint.Align = Paint.Align.LEFT) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; typeface = if (b) bold else reg; this.color = color; textAlign = align
        }

    /** Metni [w] genişliğe sığacak satırlara böler; sığmayan parçalar harf harf kesilir. */
    private fun pdfWrap(t: String, p: Paint, w: Float): List<String> {
        // Greedy word wrap: each '\n' paragraph always yields at least one line, so an empty
        // paragraph becomes an empty line.
        val out = mutableListOf<String>()
        for (paragraph in t.split('\n')) {
            var line = ""
            for (word in paragraph.split(' ')) {
                val test = if (line.isEmpty()) word else "$line $word"
                // Adds the next word while the measured text still fits; otherwise the current
                // line is emitted and the word starts a new line.
                if (p.measureText(test) <= w) { line = test; continue }
                if (line.isNotEmpty()) out.add(line)
                line = word
                // A word wider than w is cut into the longest prefixes that fit. Each piece keeps
                // at least one character, so a single character that is too wide is still emitted.
                while (p.measureText(line) > w && line.length > 1) {
                    var n = line.length
                    while (n > 1 && p.measureText(line.take(n)) > w) n--
                    out.add(line.take(n)); line = line.drop(n)
                }
            }
            // The last, partly filled line of the paragraph is always added, even when it is
            // empty.
            out.add(line)
        }
        return out
    }

    /** Etiket/değer satırlarından iki sütunlu kutulu tablo çizer; tablonun alt y'sini döndürür. */
    private fun pdfKvTable(
        bold: Typeface, reg: Typeface, cv: () -> Canvas, grid: Paint,
        x: Float, y0: Float, lw: Float, vw: Float,
        rows: List<Pair<String, String>>, size: Float, labelBold: Boolean,
    ): Float {
        // Each row's height comes from the longer of its wrapped label and wrapped value: lines ×
        // (size+1.6) + 3, so one line at 6.2pt gives a 10.8pt row.
        var yy = y0
        val lp = pdfP(bold, reg, size, labelBold)
        val vp = pdfP(bold, reg, size)
        rows.forEach { (k, v) ->
            val kl = pdfWrap(k, lp, lw - 4f)
            val vl = pdfWrap(v, vp, vw - 4f)
            val h = maxOf(kl.size, vl.size) * (size + 1.6f) + 3f
            cv().drawRect(x, yy, x + lw, yy + h, grid)
            cv().drawRect(x + lw, yy, x + lw + vw, yy + h, grid)
            // The first baseline sits size+1 below the row top, and each further line is size+1.6
            // lower.
            kl.forEachIndexed { i, t -> cv().drawText(t, x + 2f, yy + size + 1f + i * (size + 1.6f), lp) }
            vl.forEachIndexed { i, t -> cv().drawText(t, x + lw + 2f, yy + size + 1f + i * (size + 1.6f), vp) }
            yy += h
        }
        // Returns the bottom edge of the last row; with no rows, it returns y0.
        return yy
    }


    // ── XML: UBL-TR ─────────────────────────────────────────────────────

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Converts a Long amount to a two-decimal string with a dot separator: 12345 becomes "123.45".
     */
    private fun tr(k: Long) = String.format(Locale.US, "%.2f", k / 100.0)

    private fun party(tag: String, name: String, taxNo: String, office: String,
        addr: String, district: String, city: String, phone: String, mail: String): String {
        // An id of exactly 11 characters, including the fallback, is marked TCKN and gets a Person
        // element; any other length is marked VKN and gets a PartyName element.
        val id = taxNo.ifBlank { "11111111111" }; val isPerson = id.length == 11
        // The name is split at its last space: "Ali Veli Can" gives first "Ali Veli" and last
        // "Can"; a single word gives the whole name as first and "" as last.
        val first = name.substringBeforeLast(' ', name); val last = name.substringAfterLast(' ', "")
        val idScheme = if (isPerson) "TCKN" else "VKN"
        return """<cac:$tag>
    <cac:Party>
      <cac:PartyIdentification><cbc:ID schemeID="$idScheme">${esc(id)}</cbc:ID></cac:PartyIdentification>
      ${if (!isPerson) "<cac:PartyName><cbc:Name>${esc(name)}</cbc:Name></cac:PartyName>" else ""}
      <cac:PostalAddress>
        <cbc:StreetName>${esc(addr)}</cbc:StreetName>
        <cbc:CitySubdivisionName>${esc(district)}</cbc:CitySubdivisionName>
        <cbc:CityName>${esc(city)}</cbc:CityName>
        <cac:Country><cbc:Name>Türkiye</cbc:Name></cac:Country>
      </cac:PostalAddress>
      ${if (office.isNotBlank()) "<cac:PartyTaxScheme><cac:TaxScheme><cbc:Name>${esc(office)}</cbc:Name></cac:TaxScheme></cac:PartyTaxScheme>" else ""}
      <cac:Contact><cbc:Telephone>${esc(phone)}</cbc:Telephone><cbc:ElectronicMail>${esc(mail)}</cbc:ElectronicMail></cac:Contact>
      ${if (isPerson) "<cac:Person><cbc:FirstName>${esc(first)}</cbc:FirstName><cbc:FamilyName>${esc(last)}</cbc:FamilyName></cac:Person>" else ""}
    </cac:Party>
  </cac:$tag>"""
    }

    fun xml(c: Context, co: Company, s: Sale): File {
        val t = s.totals()
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(s.ts)
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(s.ts)

        // Builds one InvoiceLine per item, numbered from 1, with the line's own tax subtotal and
        // its serials as ItemInstance elements.
        val lines = s.items.mapIndexed { i, it ->
            val ln = it.line()
            val dm = (ln.disc / (1 + it.vat / 100.0)).toLong() // KDV hariç iskonto tutarı
            // The discount element appears only when the VAT-free discount is positive. The
            // multiplier is disc/100 (10 becomes "0.10"), and BaseAmount adds the discount back to
            // the line base.
            val discBlock = if (dm > 0) """<cac:AllowanceCharge><cbc:ChargeIndicator>false</cbc:ChargeIndicator><cbc:MultiplierFactorNumeric>${String.format(Locale.US, "%.2f", it.disc / 100)}</cbc:MultiplierFactorNumeric><cbc:Amount currencyID="TRY">${tr(dm)}</cbc:Amount><cbc:BaseAmount currencyID="TRY">${tr(ln.base + dm)}</cbc:BaseAmount></cac:AllowanceCharge>""" else ""
            """
  <cac:InvoiceLine>
    <cbc:ID>${i + 1}</cbc:ID>
    <cbc:InvoicedQuantity unitCode="C62">${it.qty}</cbc:InvoicedQuantity>
    <cbc:LineExtensionAmount currencyID="TRY">${tr(ln.base)}</cbc:LineExtensionAmount>
    $discBlock<cac:TaxTotal><cbc:TaxAmount currencyID="TRY">${tr(ln.vatAmt)}</cbc:TaxAmount>
      <cac:TaxSubtotal>
        <cbc:TaxableAmount currencyID="TRY">${tr(ln.base)}</cbc:TaxableAmount>
        <cbc:TaxAmount currencyID="TRY">${tr(ln.vatAmt)}</cbc:TaxAmount>
        <cbc:Percent>${it.vat}</cbc:Percent>
        <cac:TaxCategory><cac:TaxScheme><cbc:Name>KDV</cbc:Name><cbc:TaxTypeCode>0015</cbc:TaxTypeCode></cac:TaxScheme></cac:TaxCategory>
      </cac:TaxSubtotal>
    </cac:TaxTotal>
    <cac:Item>
      <cbc:Name>${esc(it.name)}</cbc:Name>
      <cac:SellersItemIdentification><cbc:ID>${esc(it.code)}</cbc:ID></cac:SellersItemIdentification>
      ${it.serials.joinToString("") { "<cac:ItemInstance><cbc:SerialID>${esc(it)}</cbc:SerialID></cac:ItemInstance>" }}
    </cac:Item>
    <cac:Price><cbc:PriceAmount currencyID="TRY">${String.format(Locale.US, "%.2f", ln.unitBase)}</cbc:PriceAmount></cac:Price>
  </cac:InvoiceLine>"""
        }.joinToString("")

        // Groups items by VAT rate in order of first appearance; each group sums its line bases
        // and VAT amounts into one TaxSubtotal.
        val vatRows = s.items.groupBy { it.vat }.map { (pct, items) ->
            val gl = items.map { it.line() }
            val base = gl.sumOf { it.base }; val va = gl.sumOf { it.vatAmt }
"""
    <cac:TaxSubtotal>
      <cbc:TaxableAmount currencyID="TRY">${tr(base)}</cbc:TaxableAmount>
      <cbc:TaxAmount currencyID="TRY">${tr(va)}</cbc:TaxAmount>
      <cbc:Percent>$pct</cbc:Percent>
      <cac:TaxCategory><cac:TaxScheme><cbc:Name>KDV</cbc:Name><cbc:TaxTypeCode>0015</cbc:TaxTypeCode></cac:TaxScheme></cac:TaxCategory>
    </cac:TaxSubtotal>"""
        }.joinToString("")

        val cu = s.cust
        // The amount in words, the footer and the sale note each become one escaped Note element
        // when not blank.
        val noteText = listOf(inWords(t.total), co.footer, s.note).filter { it.isNotBlank() }
            .joinToString("\n  ") { "<cbc:Note>${esc(it)}</cbc:Note>" }

        // Assembles the whole document in one template. The payment text maps to a fixed code, and
        // any value not listed in the when gets "1".
        val xmlDoc = """<?xml version="1.0" encoding="UTF-8"?>
<Invoice xmlns="urn:oasis:names:specification:ubl:schema:xsd:Invoice-2"
  xmlns:cac="urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2"
  xmlns:cbc="urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2">
  <cbc:UBLVersionID>2.1</cbc:UBLVersionID>
  <cbc:CustomizationID>TR1.2</cbc:CustomizationID>
  <cbc:ProfileID>${co.scenario}</cbc:ProfileID>
  <cbc:ID>${esc(s.no)}</cbc:ID>
  <cbc:CopyIndicator>false</cbc:CopyIndicator>
  <cbc:UUID>${s.ettn}</cbc:UUID>
  <cbc:IssueDate>$date</cbc:IssueDate>
  <cbc:IssueTime>$time</cbc:IssueTime>
  <cbc:InvoiceTypeCode>SATIS</cbc:InvoiceTypeCode>
  $noteText
  <cbc:DocumentCurrencyCode>TRY</cbc:DocumentCurrencyCode>
  <cbc:LineCountNumeric>${s.items.size}</cbc:LineCountNumeric>
${party("AccountingSupplierParty", co.title, co.vkn, co.taxOffice, co.address, co.district, co.city, co.phone, co.email)}
${party("AccountingCustomerParty", cu.name, cu.taxNo, cu.taxOffice, cu.address, cu.district, cu.city, cu.phone, cu.email)}
  <cac:PaymentMeans><cbc:PaymentMeansCode>${when (s.pay) { "Nakit" -> "10"; "Kredi kartı" -> "48"; "Havale/EFT" -> "42"; else -> "1" }}</cbc:PaymentMeansCode></cac:PaymentMeans>
  <cac:TaxTotal>
    <cbc:TaxAmount currencyID="TRY">${tr(t.vatSum)}</cbc:TaxAmount>$vatRows
  </cac:TaxTotal>
  <cac:LegalMonetaryTotal>
    <cbc:LineExtensionAmount currencyID="TRY">${tr(t.base)}</cbc:LineExtensionAmount>
    <cbc:TaxExclusiveAmount currencyID="TRY">${tr(t.base)}</cbc:TaxExclusiveAmount>
    <cbc:TaxInclusiveAmount currencyID="TRY">${tr(t.total)}</cbc:TaxInclusiveAmount>
    <cbc:AllowanceTotalAmount currencyID="TRY">${tr(t.disc)}</cbc:AllowanceTotalAmount>
    <cbc:PayableAmount currencyID="TRY">${tr(t.total)}</cbc:PayableAmount>
  </cac:LegalMonetaryTotal>$lines
</Invoice>
"""
        val dir = File(c.cacheDir, "out").apply { mkdirs() }
        val f = File(dir, "Fatura-${s.no}.xml")
        // writeText uses UTF-8 by default, which matches the encoding declared in the XML header;
        // an existing file for the same sale number is overwritten.
        f.writeText(xmlDoc)
        return f
    }
}
