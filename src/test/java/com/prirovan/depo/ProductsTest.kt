/*
 * Drives the product screens of MainActivity: the new product sheet, list search and filters,
 * goods-in, transfers and counts, labels, archiving and barcode scans. seed() saves products
 * through rule.vm with a STORE quantity. Scans are fed by adding codes to GmsBarcodeScanning.queue
 * before the scan button is clicked. Results are checked on rule.vm's state s, its screen scr and
 * its dialog dlg.
 */
package com.prirovan.depo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.prirovan.depo.data.Barcode
import com.prirovan.depo.data.Demo
import com.prirovan.depo.data.Photos
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.SHOP
import com.prirovan.depo.data.STORE
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.stock
import com.prirovan.depo.ui.Dlg
import com.prirovan.depo.ui.Scr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfShadow::class])
class ProductsTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Buy 10000 and sell 15000 are in hundredths, i.e. 100 and 150; depot is saved as STORE stock.
     */
    private fun seed(brand: String, model: String, depot: Int = 0, barcode: String = "", cat: String = "Fırın",
                     color: String = "", archived: Boolean = false) =
        Product(newId(), "K-$model", brand, model, cat, color, barcode, 10000, 15000, archived = archived)
            .also { rule.vm.saveProduct(it, depot, STORE) }

    @Test fun newProductFromSheet() {
        rule.click("Ürünler")
        rule.clickIcon("Nuevo")
        rule.click("Fırın")
        rule.type("Marka", "Beko"); rule.type("Model", "X1")
        // Prices are read in Turkish format: 1.234,50 becomes 123450 and 1.500 becomes 150000,
        // both in hundredths.
        rule.type("Alış fiyatı", "1.234,50"); rule.type("Satış fiyatı", "1.500")
        rule.click("%10")
        // This quantity becomes STORE stock when the product is saved.
        rule.type("Şu an Depo'da kaç adet var", "3")
        // The test plays the camera: it writes a JPEG to the sheet's output uri and answers OK.
        rule.click("Fotoğraf çek")
        val a = shadowOf(rule.activity)
        val cam = a.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        // Writes a 40 × 30 JPEG to the EXTRA_OUTPUT Uri that the sheet passed to the camera.
        rule.activity.contentResolver.openOutputStream(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!
            .use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        a.receiveResult(cam, Activity.RESULT_OK, Intent())
        rule.click("Kaydet")
        val p = rule.vm.s.products.single()
        // The saved photo keeps its 40 px width.
        assertEquals(40, Photos.load(rule.activity, p.photo!!)!!.width)
        assertEquals(listOf(123450L, 150000L, 10L), listOf(p.buy, p.sell, p.vat.toLong()))
        // No barcode was typed, so saving assigns a valid 13-digit one.
        assertTrue(Barcode.valid13(p.barcode))
        assertEquals(3, rule.vm.s.stock(p.id, STORE))
        // Saving opens the new product's screen.
        assertEquals(Scr.Product(p.id), rule.vm.scr)
    }

    @Test fun productsSearchAndFilters() {
        seed("Beko", "X1", depot = 5)
        seed("Arçelik", "Y2", cat = "Buzdolabı", color = "Inox")
        seed("Vestel", "Z3", archived = true)
        rule.click("Ürünler")
        // Search ignores case and also matches color, so inox finds only the Inox product.
        rule.type("Marka, model, kod, barkod", "inox")
        assertTrue(rule.shows("Arçelik Y2")); assertFalse(rule.shows("Beko X1"))
        rule.type("inox", "")
        // Low stock shows Y2 with 0 units and hides X1 with 5.
        rule.click("Düşük stok")
        assertTrue(rule.shows("Arçelik Y2")); assertFalse(rule.shows("Beko X1"))
        // The archive filter lists only archived products.
        rule.click("Arşiv")
        assertTrue(rule.shows("Vestel Z3")); assertFalse(rule.shows("Arçelik Y2"))
        // Back to active products, narrowed to the Fırın category, which the Buzdolabı product is
        // not in.
        rule.click("Aktif"); rule.click("Fırın")
        assertTrue(rule.shows("Beko X1")); assertFalse(rule.shows("Arçelik Y2"))
        rule.click("Beko X1")
        assertEquals("Beko", rule.vm.s.products.first { it.id == (rule.vm.scr as Scr.Product).id }.brand)
    }

    @Test fun stockSheetGoodsInTransferAndCount() {
        val p = seed("Beko", "X1", depot = 5)
        rule.vm.go(Scr.Product(p.id))
        rule.click("Giriş")
        // Goods-in of 2 units at 120 each: stock becomes 5 + 2 = 7, and the product's buy price
        // becomes 12000.
        rule.type("Adet", "2"); rule.type("Birim alış fiyatı (KDV dahil)", "120")
        rule.click("Kaydet")
        assertEquals(7, rule.vm.s.stock(p.id, STORE))
        assertEquals(12000L, rule.vm.s.products.single().buy)
        rule.click("Transfer")
        // 9 is more than the 7 in STORE, so a warning shows; 3 units are then moved, leaving SHOP
        // at 3 and STORE at 4.
        rule.type("Adet", "9")
        assertTrue(rule.shows("Depo'da kayıtlı sadece 7 adet var."))
        rule.type("Adet", "3")
        rule.click("Kaydet")
        assertEquals(listOf(3, 4), listOf(rule.vm.s.stock(p.id, SHOP), rule.vm.s.stock(p.id, STORE)))
        rule.click("Sayım")
        rule.clickLast("Dükkân")
        // Counting 1 against the 3 recorded gives a difference of 1 − 3 = −2, which is saved as a
        // fix move.
        rule.type("Sayımda bulunan adet (şu an kayıtlı: 3)", "1")
        assertTrue(rule.shows("Fark: -2 adet"))
        rule.click("Kaydet")
        assertEquals(1, rule.vm.s.stock(p.id, SHOP))
        assertEquals("fix", rule.vm.s.moves.last().kind)
    }

    @Test fun transferFromHomePicksProductFirst() {
        val p = seed("Beko", "X1", depot = 2)
        // From Home, a transfer starts with a product search.
        rule.click("Transfer")
        rule.type("Ürün ara", "beko")
        rule.click("Beko X1")
        // Saving without typing a quantity moves one unit, so SHOP ends at 1.
        rule.click("Kaydet")
        assertEquals(1, rule.vm.s.stock(p.id, SHOP))
    }

    @Test fun productScreenButtonsAndArchive() {
        val p = seed("Beko", "X1", depot = 1)
        rule.vm.go(Scr.Product(p.id))
        rule.click("Etiket")
        // A product without a barcode gets one, and the label sheet opens for it.
        assertTrue(Barcode.valid13(rule.vm.s.products.single().barcode))
        assertEquals(Dlg.Labels(listOf(p.id)), rule.vm.dlg)
        rule.click("PDF oluştur (1 etiket)")
        // The label PDF opens with ACTION_VIEW on a content Uri from the app's file provider,
        // under out/.
        val open = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.data.toString().startsWith("content://com.prirovan.depo.files/out/Etiket-"))
        // Setting dlg to null closes the label dialog, so the product screen's buttons can be
        // clicked again.
        rule.vm.dlg = null
        rule.click("Arşivle")
        assertTrue(rule.vm.s.products.single().archived)
        rule.click("Arşivden çıkar")
        assertFalse(rule.vm.s.products.single().archived)
        // Satışa ekle puts the product into the draft and opens the new sale screen.
        rule.click("Satışa ekle")
        assertEquals(Scr.NewSale, rule.vm.scr)
        assertEquals(listOf(p.id), rule.vm.draft.items.map { it.pid })
    }

    @Test fun homeBarcodeLookup() {
        val p = seed("Beko", "X1", barcode = "2900000000018")
        // The next scan returns the queued code.
        GmsBarcodeScanning.queue += "2900000000018"
        rule.click("Barkod ara")
        assertEquals(Scr.Product(p.id), rule.vm.scr)
        rule.vm.back()
        // A code that is in Demo.list creates that demo product and opens its screen.
        GmsBarcodeScanning.queue += Demo.list[3].barcode
        rule.click("Barkod ara")
        val demo = rule.vm.s.products.single { it.barcode == Demo.list[3].barcode }
        assertEquals(Scr.Product(demo.id), rule.vm.scr)
        rule.vm.back()
        // A code found neither among the products nor in Demo.list opens the edit dialog with the
        // barcode filled in.
        GmsBarcodeScanning.queue += "8690000000001"
        rule.click("Barkod ara")
        assertEquals(Dlg.EditProduct(null, "8690000000001"), rule.vm.dlg)
        assertTrue(rule.shows("8690000000001"))
    }

    @Test fun goodsInScanPickAndSave() {
        val a = seed("Beko", "X1", barcode = "2900000000018")
        val b = seed("Bosch", "Ütü")
        rule.click("Mal girişi")
        // The goods in this session go into SHOP.
        rule.click("Dükkân")
        // Three scans are queued: the same known code twice, then an unknown one.
        GmsBarcodeScanning.queue += listOf("2900000000018", "2900000000018", "8690000000001")
        rule.click("Okutmaya başla")
        // Known codes add one each and scanning goes on; the unknown one opens the quick product sheet.
        assertEquals(listOf(a.id to 2), rule.vm.quick)
        rule.click("Fırın"); rule.type("Marka", "Yeni")
        // Saves the quick product; the list then holds it with quantity 1.
        rule.clickLast("Kaydet")
        val n = rule.vm.s.products.single { it.brand == "Yeni" }
        assertEquals("8690000000001", n.barcode)
        // Products without a barcode are added by picking them from a list.
        rule.click("Barkodsuz ürün seç")
        rule.click("Bosch Ütü")
        rule.click("1 ürünü ekle")
        assertEquals(setOf(a.id to 2, n.id to 1, b.id to 1), rule.vm.quick.toSet())
        rule.type("Not (tedarikçi, irsaliye no…)", "İrsaliye 12")
        rule.clickLast("Kaydet")
        rule.clickLast("Kaydet")
        val ins = rule.vm.s.moves.filter { it.note == "İrsaliye 12" }
        assertEquals(setOf(a.id to 2, n.id to 1, b.id to 1), ins.map { it.pid to it.qty }.toSet())
        // && binds tighter than ||, so the new product's move passes whatever its cost, while the
        // others must be in moves to SHOP at cost 10000.
        assertTrue(ins.all { it.kind == "in" && it.to == SHOP && it.cost == 10000L || it.pid == n.id })
        assertEquals(Scr.Home, rule.vm.scr)
    }
}
