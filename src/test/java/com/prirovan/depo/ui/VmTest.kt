/*
 * Robolectric tests of Vm on the app context: document numbering, lookup by code, quick goods-in
 * counts, stock corrections, and CSV import merging. Each test builds a fresh Vm, and p1 is the
 * shared product.
 */
package com.prirovan.depo.ui

import androidx.test.core.app.ApplicationProvider
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.SHOP
import com.prirovan.depo.data.STORE
import com.prirovan.depo.data.stock
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VmTest {
    private val vm = Vm(ApplicationProvider.getApplicationContext())
    private val p = Product("p1", "K1", "Beko", "X1", "Fırın", barcode = "2900000000018", buy = 8000)

    @Test fun documentNumbersAndCodeLookup() {
        val y = Calendar.getInstance().get(Calendar.YEAR)
        // The prefix is upper-cased, kept to letters and digits, cut or padded with X to three,
        // then followed by the year and a nine-digit counter: "k" with 42 gives KXX…000000042, and
        // "ab-1z" gives AB1.
        assertEquals("KXX${y}000000042", vm.nextNo(vm.s.company.copy(prefix = "k", next = 42)))
        assertEquals("AB1${y}000000001", vm.nextNo(vm.s.company.copy(prefix = "ab-1z")))
        vm.saveProduct(p)
        // Lookup ignores case; an empty code finds nothing.
        assertEquals("p1", vm.findCode("k1")?.id)
        assertEquals(null, vm.findCode(""))
    }

    @Test fun goodsInCountsAndCorrections() {
        vm.saveProduct(p, 5, STORE)
        // A quick count never drops below zero: 2 then −5 leaves 0, and the entry stays in the
        // list.
        vm.quickAdd("p1", 2); vm.quickAdd("p1", -5)
        assertEquals(listOf("p1" to 0), vm.quick)
        vm.quickAdd("p1", 3); vm.quickLoc = SHOP
        // The 3 counted go to SHOP; STORE keeps the 5 from saveProduct.
        vm.quickSave("")
        assertEquals(listOf(3, 5), listOf(vm.s.stock("p1", SHOP), vm.s.stock("p1", STORE)))
        val moves = vm.s.moves.size
        // Setting a count equal to the current one writes no move; going from 5 to 2 writes one
        // move of 3 out of STORE with no destination.
        vm.fix("p1", STORE, 5, "Sayım")
        assertEquals(moves, vm.s.moves.size)
        vm.fix("p1", STORE, 2, "Sayım")
        assertEquals(listOf(3, STORE, null), vm.s.moves.last().let { listOf(it.qty, it.from, it.to) })
    }

    @Test fun importUpdatesByCodeOrBarcodeAndStocksOnlyNewProducts() {
        vm.saveProduct(p)
        // The first row matches p1 by barcode, since its code is empty, and updates only the
        // price. The third shares code N1 with the second, so it updates "n" to model Y2, and its
        // quantities of 7 and 0 are not stocked; only new products get stock. The new category is
        // appended to cats.
        vm.importProducts(listOf(
            Imp(p.copy(id = "x", code = "", sell = 9900), 4, 4, null),
            Imp(Product("n", "N1", "Bosch", "Y", "Yeni kategori"), 1, 2, null),
            Imp(Product("m", "N1", "Bosch", "Y2", "Yeni kategori"), 7, 0, null)))
        assertEquals(listOf("p1" to 9900L, "n" to 0L), vm.s.products.map { it.id to it.sell })
        assertEquals("Y2", vm.s.products.last().model)
        assertEquals(listOf(0, 1, 2), listOf(vm.s.stock("p1", SHOP), vm.s.stock("n", SHOP), vm.s.stock("n", STORE)))
        assertEquals("Yeni kategori", vm.s.cats.last())
    }
}
