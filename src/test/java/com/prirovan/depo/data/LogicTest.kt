/*
 * Plain JVM tests, without Robolectric, for Turkish money formatting and parsing, line and sale
 * totals, Turkish number words, and EAN-13 barcode helpers. All amounts are Long kuruş.
 */
package com.prirovan.depo.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LogicTest {
    @Test fun moneyFormatsAndParsesTurkishAmounts() {
        // Dots group thousands and a comma marks kuruş: 123456789 kuruş is 1.234.567,89.
        assertEquals("1.234.567,89", money(123456789))
        assertEquals("-5,05", money(-505))
        assertEquals("12,00 TL", tl(1200))
        // tl0 rounds to whole lira: 123,50 becomes 124.
        assertEquals("124 TL", tl0(12350))
        assertEquals(123450L, parseMoney("1.234,50"))
        assertEquals(123450L, parseMoney("1,234.50"))
        assertEquals(123450L, parseMoney("1234.5"))
        // Either separator order parses; a lone dot followed by three digits is a thousands group,
        // so 1.234 is 1234 TL, while 1234.5 is a decimal.
        assertEquals(123400L, parseMoney("1.234"))
        assertEquals(25000L, parseMoney("250 TL"))
        assertNull(parseMoney(""))
        assertNull(parseMoney("abc"))
        // What moneyInput shows parses back to the same amount.
        for (k in listOf(123400L, 123456L, 5L, 100000000L)) assertEquals(k, parseMoney(moneyInput(k)))
        // Zero shows as an empty field.
        assertEquals("", moneyInput(0))
    }

    @Test fun lineTakesDiscountBeforeVat() {
        val l = SaleItem("p", "c", "n", 1, 11800, 18, disc = 10.0).line()
        // Prices include VAT: 11800 less 10% is 1180 off, leaving 10620, which splits at 18% into
        // 9000 base and 1620 VAT.
        assertEquals(Line(11800, 1180, 10620, 9000, 1620, 100.0), l)
    }

    @Test fun totalsGroupVatPerRateAndSumCost() {
        val s = Sale("s", "DEP1", "e", 0, Customer("c", ""), listOf(
            SaleItem("a", "a", "A", 2, 12000, 20, cost = 8000),
            SaleItem("b", "b", "B", 1, 11000, 10, disc = 10.0, cost = 5000),
            SaleItem("c", "c", "C", 1, 6000, 20)))
        val t = s.totals()
        // B: 11000 less 10% is 9900, or 9000 base and 900 VAT; A (2 × 12000) and C (6000) at 20%
        // give 4000 + 1000. The discount of 1000 is measured net of VAT, and cost is 2 × 8000 +
        // 5000, C having none.
        assertEquals(mapOf(10 to 900L, 20 to 5000L), t.vat)
        assertEquals(5900L, t.vatSum)
        assertEquals(24000L + 9900 + 6000, t.total)
        assertEquals(t.total, t.base + t.vatSum)
        assertEquals(1000L, t.disc)
        assertEquals(t.base + t.disc, t.baseGross)
        assertEquals(21000L, t.cost)
    }

    @Test fun wordsReadTurkishNumbers() {
        assertEquals("Sıfır", words(0))
        assertEquals("Bin", words(1000))
        // Words run together with no spaces, and "Bir" is dropped before Bin and Yüz but kept
        // before Milyon.
        assertEquals("İkiBinYüzOnBir", words(2111))
        assertEquals("BirMilyonBin", words(1_001_000))
        // Lira and kuruş are read apart; zero kuruş adds nothing.
        assertEquals("BinİkiYüzOtuzDörtTL ElliKr", inWords(123450))
        assertEquals("YüzTL", inWords(10000))
    }

    @Test fun barcodeChecksAndNumbers() {
        // Weights 1 and 3 alternate over the 12 digits: 2 + 9×3 + 1×3 = 32, and (10 − 2) mod 10 =
        // 8.
        assertEquals(8, Barcode.check("290000000001"))
        assertTrue(Barcode.valid13("2900000000018"))
        assertFalse(Barcode.valid13("2900000000017"))
        assertFalse(Barcode.valid13("29000000018"))
        assertEquals("2900000000018", Barcode.next(emptyList()))
        // The next number follows the highest in use and skips taken codes.
        assertEquals("2900000000049", Barcode.next(listOf("2900000000032", "4006381333931")))
        val bits = Barcode.bits("4006381333931")
        // 3 start modules, 6 × 7 left, a 5-module middle guard at 45–50, 6 × 7 right and 3 end
        // modules make 95.
        assertEquals(95, bits.length)
        assertTrue(bits.startsWith("101") && bits.endsWith("101") && bits.substring(45, 50) == "01010")
        // Every demo product carries a valid barcode.
        assertTrue(Demo.list.all { Barcode.valid13(it.barcode) })
    }
}
