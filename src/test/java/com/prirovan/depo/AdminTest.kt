/*
 * Covers the admin screens of MainActivity: reports, company settings, barcode and label tools,
 * CSV import and backups, with an admin signed in on a TestServer. Products are seeded directly
 * through rule.vm, and then the screens are driven by clicks. File pickers are answered with
 * answer(), which returns a file Uri to the activity's pending result. PdfShadow records finished
 * pages, so the number of PDF pages can be counted.
 */
package com.prirovan.depo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.prirovan.depo.data.Demo
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.STORE
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.startOf
import com.prirovan.depo.data.stock
import com.prirovan.depo.ui.Dlg
import com.prirovan.depo.ui.Draft
import com.prirovan.depo.ui.newItem
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfShadow::class])
class AdminTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val server = TestServer()

    /**
     * Signs in as admin before each test, because the tests open the Raporlar and Ayarlar icons
     * from Home.
     */
    @Before fun admin() = server.signInAdmin()
    @After fun stop() = server.close()

    /**
     * Prices are stored in hundredths, so buy 8000 and sell 12000 show as 80,00 and 120,00 TL; the
     * depot quantity is saved as STORE stock.
     */
    private fun seed(model: String, depot: Int = 0, barcode: String = "") =
        Product(newId(), "K-$model", "Beko", model, "Fırın", barcode = barcode, buy = 8000, sell = 12000)
            .also { rule.vm.saveProduct(it, depot, STORE) }

    /** Answers the document picker that the screen opened with [uri]. */
    private fun answer(uri: Uri) {
        // Takes the intent that the screen last started for a result, replies RESULT_OK with the
        // Uri, and then waits for the UI to settle.
        val a = shadowOf(rule.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun file(name: String, text: String) = File(rule.activity.cacheDir, name).apply { writeText(text) }

    @Test fun reportsFiguresPeriodsAndStockCsv() {
        val p = seed("X1", depot = 5)
        // A sale of two units, which is the only sale in this month's figures.
        rule.vm.commitSale(Draft(items = listOf(newItem(rule.vm.s, p).copy(qty = 2))))
        // The second sale also has a line for a product id that does not exist, named Eski.
        val old = rule.vm.commitSale(Draft(items = listOf(newItem(rule.vm.s, p), newItem(rule.vm.s, p).copy(pid = "gone", name = "Eski"))))
        // Moving this sale's time to just before startOf(2) keeps it, along with its Eski line,
        // out of the figures checked below.
        rule.vm.restore(rule.vm.s.copy(sales = rule.vm.s.sales.map { if (it.id == old) it.copy(ts = startOf(2) - 1) else it }))
        rule.vm.returnItem(rule.vm.s.sales.first().id, 0, 1, STORE, "")
        rule.clickIcon("Raporlar")
        // This month: one sale of 2 × 120 TL, cost 2 × 80 TL, VAT 20 % inside.
        assertTrue(rule.shows("240,00 TL")); assertTrue(rule.shows("80,00 TL")); assertTrue(rule.shows("%33 kâr oranı"))
        // Worked: 240 TL includes 20 % VAT, so the VAT is 240 × 20 / 120 = 40 TL; the profit of
        // 240 − 160 = 80 TL is 33 % of 240.
        assertTrue(rule.shows("40,00 TL"))
        assertFalse(rule.shows("Eski"))
        rule.click("Stok listesini Excel'e aktar (CSV)")
        val out = File(rule.activity.cacheDir, "stok.csv")
        answer(Uri.fromFile(out))
        // The CSV starts with a byte-order mark and uses semicolons and decimal commas; shop stock
        // is 0, so Depo and Toplam hold the same STORE count.
        assertEquals(listOf("\uFEFFKategori;Marka;Model;Renk;Kod;Barkod;Alış;Satış;KDV;Dükkan;Depo;Toplam",
            "Fırın;Beko;X1;;K-X1;;80,00;120,00;20;0;${rule.vm.s.stock(p.id, STORE)};${rule.vm.s.stock(p.id, STORE)}"), out.readLines())
        // The one counted sale was made today, so the Bugün period shows the same 240,00 TL.
        rule.click("Bugün")
        assertTrue(rule.shows("240,00 TL"))
    }

    @Test fun settingsCompanyLogoAndInvoiceNumber() {
        rule.clickIcon("Ayarlar")
        // The tax field keeps only digits, up to 11 of them: 12a34567890123 becomes 12345678901.
        rule.type("Firma unvanı", "Beyaz Eşya AŞ"); rule.type("VKN / TCKN", "12a34567890123")
        // The series keeps only letters and uppercases them: ab-c becomes ABC.
        rule.type("Seri (3 harf)", "ab-c"); rule.type("Sıradaki numara", "42")
        // The next document number is the series, then the current year, then the number padded to
        // 9 digits, so 42 shows as 000000042.
        assertTrue(rule.shows("Sıradaki belge no: ABC${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)}000000042"))
        rule.click("e-Fatura temel")
        rule.click("Kaydet")
        val co = rule.vm.s.company
        // The values are checked only after Kaydet, and the chosen scenario is stored as
        // TEMELFATURA.
        assertEquals(listOf("Beyaz Eşya AŞ", "12345678901", "ABC", 42L, "TEMELFATURA"), listOf(co.title, co.vkn, co.prefix, co.next, co.scenario))
        val png = File(rule.activity.cacheDir, "logo.png").apply {
            // A 40 × 20 PNG written to cacheDir is the file that the logo picker returns.
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.click("Logo seç")
        answer(Uri.fromFile(png))
        assertNotNull(rule.vm.s.company.logo)
        rule.click("Kaldır")
        assertEquals(null, rule.vm.s.company.logo)
    }

    @Test fun settingsBarcodesLabelsAndDemo() {
        // Only X2 has a barcode, so one product is left without one.
        seed("X1"); seed("X2", barcode = "2900000000018")
        rule.clickIcon("Ayarlar")
        rule.click("1 ürüne barkod ver")
        // The product without a barcode gets the next code after the existing one.
        assertEquals(listOf("2900000000018", "2900000000025"), rule.vm.s.products.map { it.barcode }.sorted())
        rule.click("Etiket bas")
        // The button only opens the label dialog, and no product list is given.
        assertEquals(Dlg.Labels(null), rule.vm.dlg)
        rule.vm.dlg = null
        rule.click("Demo barkodları (15 ürün)")
        // The PDF is opened through an ACTION_VIEW intent, and the last path segment of its Uri
        // names the file under cacheDir/out.
        val open = shadowOf(rule.activity.application).nextStartedActivity
        // The 15 barcodes from the demo list come out on a single page.
        assertEquals(1, PdfShadow.pages(File(rule.activity.cacheDir, "out/" + open.data!!.lastPathSegment)))
        assertEquals(15, Demo.list.size)
    }

    @Test fun csvImportWithPhotoDownload() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system choose a free port, and the CSV below puts that port into the
        // photo URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
            start()
        }
        try {
            val old = seed("X1")
            rule.clickIcon("Ayarlar")
            rule.click("CSV dosyası seç")
            // K-X1 matches the seeded product, so it is an update; N1 is a new product with a
            // photo URL.
            answer(Uri.fromFile(file("liste.csv", "Kod;Marka;Model;Satış;Depo;Resim\nK-X1;Beko;X1;130;9;\n" +
                "N1;Arçelik;Y2;200;4;http://127.0.0.1:${http.address.port}/a.png\n")))
            assertTrue(rule.shows("1 tanesi yeni, 1 tanesi güncellenecek. Yeni ürünlerin Dükkan/Depo sütunlarındaki adetler stok olarak girilir. 1 ürünün resmi internetten indirilecek."))
            rule.click("Aktar")
            val s = rule.vm.s
            // Sell 130 is read as whole lira and stored as 13000.
            assertEquals(13000L, s.products.single { it.id == old.id }.sell)
            val n = s.products.single { it.code == "N1" }
            // The Depo column becomes stock only for new products, so the existing one stays at 0
            // and N1 gets 4.
            assertEquals(listOf(0, 4), listOf(s.stock(old.id, STORE), s.stock(n.id, STORE)))
            // The photo is downloaded separately from the import, so the test waits until
            // downloading is 0 and the photo is set.
            rule.waitUntil(10_000) { rule.vm.downloading == 0 && rule.vm.s.products.single { it.code == "N1" }.photo != null }
        } finally { http.stop(0) }
    }

    @Test fun backupExportRestoreAndRefusal() {
        // Two units in STORE give the backup a stock figure to check after the restore.
        seed("X1", depot = 2)
        rule.clickIcon("Ayarlar")
        val out = File(rule.activity.cacheDir, "yedek.json")
        rule.click("Yedek al")
        answer(Uri.fromFile(out))
        assertEquals("Yedek kaydedildi", ShadowToast.getTextOfLatestToast())
        // Replaces all state with an empty AppState, so only the backup can bring the product
        // back.
        rule.vm.restore(com.prirovan.depo.data.AppState())
        rule.click("Yedekten yükle")
        answer(Uri.fromFile(out))
        // The confirmation reports what the file holds before anything is replaced.
        assertTrue(rule.shows("Yedekte 1 ürün, 0 müşteri, 0 satış var. Telefondaki mevcut bilgilerin yerine geçecek."))
        rule.click("Yükle")
        assertEquals(listOf("X1"), rule.vm.s.products.map { it.model })
        assertEquals(2, rule.vm.s.stock(rule.vm.s.products.single().id, STORE))
        rule.click("Yedekten yükle")
        // A plain text file is refused with a toast, and the current state is not replaced.
        answer(Uri.fromFile(file("not.txt", "merhaba")))
        assertEquals("Bu dosya bir Depo yedeği değil", ShadowToast.getTextOfLatestToast())
    }
}
