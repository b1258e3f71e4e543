/*
 * Checks, under Robolectric with PdfShadow counting PDF pages, that Store keeps app state in
 * depo.json with a backup fallback, that Barcode.labels fills label pages, and that Invoice writes
 * a PDF and an XML whose tax sums, party IDs, names and serials match one fixed sale. All tests
 * share the application context and its files dir; sale() builds the fixture, and its taxNo
 * parameter lets the last check drop the buyer's tax number.
 */
package com.prirovan.depo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prirovan.depo.PdfShadow
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Element
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfShadow::class])
class FilesTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Amounts are in kuruş: one 120,00 TL fridge at 20% VAT with serial SN1, and two 55,00 TL
     * irons at 10% VAT with a 10% discount; the names hold &, < and >, which the XML must carry
     * intact.
     */
    private fun sale(taxNo: String = "12345678901") = Sale("s1", "DEP2026000000001", "ettn-1", 1_700_000_000_000, Customer("c", "Ayşe Yılmaz & Oğlu", taxNo = taxNo),
        listOf(SaleItem("a", "A1", "Buzdolabı <No-Frost>", 1, 12000, 20, serials = listOf("SN1")),
            SaleItem("b", "B1", "Ütü", 2, 5500, 10, disc = 10.0)))

    @Test fun storeSavesLoadsAndFallsBackToBak() {
        // Store.save takes no context, so a load with it comes first.
        Store.load(c)
        val a = AppState(products = listOf(Product("p1", "K1", "Beko", "X", "Fırın")))
        Store.save(a)
        assertEquals(a, Store.load(c))
        // After this second save, the state from the first save is the kept copy, which the
        // corrupted file below must fall back to.
        Store.save(a.copy(cats = listOf("Tek")))
        File(c.filesDir, "depo.json").writeText("{bozuk")
        // The broken file falls back to the copy kept before the last save.
        assertEquals(a, Store.load(c))
        // Two saves on one day leave exactly one dated backup, named for today.
        assertEquals(listOf("depo-${today()}.json"), Store.backups().map { it.name })
        File(c.filesDir, "depo.json.bak").delete()
        // With neither the main file nor its copy readable, load gives a default AppState.
        assertEquals(AppState(), Store.load(c))
    }

    @Test fun labelsWriteOnePagePerTwentyFour() {
        val p = Product("p", "K", "Beko", "X", "Fırın", barcode = "2900000000018", sell = 99900)
        // 25 labels at 24 per page fill one page and spill one onto a second; the entry with no
        // barcode and count 0 adds nothing.
        val f = Barcode.labels(c, listOf(Barcode.Label(p, 25), Barcode.Label(p.copy(barcode = ""), 0)), true)
        assertEquals(2, PdfShadow.pages(f))
    }

    @Test fun invoicePdfAndXml() {
        val co = Company(title = "Depo Ltd", vkn = "1234567890")
        val pdf = Invoice.pdf(c, co, sale())
        assertEquals(1, PdfShadow.pages(pdf))
        // Namespace-aware parsing lets the "*" lookups below match tags whatever their prefix.
        fun parse(s: Sale) = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(Invoice.xml(c, co, s))
        val doc = parse(sale())
        // Text of every element with this local name, in document order.
        fun all(tag: String) = doc.getElementsByTagNameNS("*", tag).let { n -> (0 until n.length).map { n.item(it).textContent } }
        // 120 TL at 20% is 100 + 20; 2 × 55 TL less 10% at 10% is 90 + 9.
        assertEquals(listOf("29.00", "20.00", "9.00", "20.00", "20.00", "9.00", "9.00"), all("TaxAmount"))
        // Payable is the 190,00 TL base plus 29,00 TL VAT.
        assertEquals("219.00", all("PayableAmount").single())
        val ids = doc.getElementsByTagNameNS("*", "PartyIdentification")
        // The seller's 10-digit VKN and the buyer's 11-digit tax number get different schemes, in
        // document order.
        assertEquals(listOf("VKN", "TCKN"), (0 until ids.length).map { (ids.item(it) as Element).getAttributeOfId() })
        assertTrue("Buzdolabı <No-Frost>" in all("Name"))
        assertEquals(listOf("SN1"), all("SerialID"))
        // An end consumer without a tax number is written as the 11-digit TCKN placeholder.
        val buyer = parse(sale(taxNo = "")).getElementsByTagNameNS("*", "PartyIdentification").item(1) as Element
        assertEquals(listOf("TCKN", "11111111111"), buyer.getAttributeOfId().let { listOf(it, buyer.textContent.trim()) })
    }

    /**
     * The schemeID of the first ID element under this party.
     */
    private fun Element.getAttributeOfId() = (getElementsByTagNameNS("*", "ID").item(0) as Element).getAttribute("schemeID")
}
