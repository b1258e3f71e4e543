/*
 * Tests parseCsv: it picks the separator (semicolon, tab or comma), skips a BOM, matches Turkish
 * headers in any case, unquotes fields, drops empty rows, fills defaults, and returns nothing for
 * files it rejects.
 */
package com.prirovan.depo.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class CsvTest {
    @Test fun semicolonFileWithBomTurkishHeadersAndQuotes() {
        // The all-empty row is dropped. "1.234,50" and "1500" become 123450 and 150000 kuruş,
        // "%10" becomes 10, an empty VAT cell becomes 20, and the image "yok" becomes null.
        val list = parseCsv("\uFEFFKATEGORİ;Marka;Model;Alış;SATIŞ;KDV;Dükkan;Depo;Resim\n" +
            "Fırın;Beko;\"X1; ankastre\";1.234,50;1500;%10;2;3;http://127.0.0.1/a.png\n" +
            ";;;;\n" +
            "\"Ocak\";Bosch;\"4 \"\"gözlü\"\"\";;;;;;yok\n")
        assertEquals(2, list.size)
        val (a, b) = list
        assertEquals(listOf("Fırın", "Beko", "X1; ankastre"), listOf(a.p.cat, a.p.brand, a.p.model))
        assertEquals(listOf(123450L, 150000L, 10L), listOf(a.p.buy, a.p.sell, a.p.vat.toLong()))
        assertEquals(listOf(2, 3), listOf(a.shop, a.store))
        assertEquals("http://127.0.0.1/a.png", a.img)
        assertEquals(listOf("4 \"gözlü\"", 20, null), listOf(b.p.model, b.p.vat, b.img))
    }

    @Test fun tabAndCommaSeparatorsAndRejectedFiles() {
        assertEquals(listOf("LG", "Bosch"), parseCsv("marka\tmodel\nLG\tA\nBosch\tB").map { it.p.brand })
        // The unknown Renk column is ignored, "Ürün adı" fills the model, and a missing category
        // becomes Diğer.
        assertEquals(listOf("Diğer" to "OLED"), parseCsv("Renk,Ürün adı\nSiyah,OLED").map { it.p.cat to it.p.model })
        // A file with neither a brand nor a model column, or one with headers but no rows, gives
        // an empty list.
        assertEquals(emptyList<Imp>(), parseCsv("Kategori;Renk\nFırın;Beyaz"))
        assertEquals(emptyList<Imp>(), parseCsv("Marka;Model"))
    }
}
