/*
 * Covers selling: the new sale screen, sales list search and filters, the sale screen's invoice,
 * return, delivery and cancel actions, customers, and the figures on Home. Products are seeded
 * with buy 8000 and sell 12000 in hundredths and, by default, 5 units in STORE. sell() commits a
 * sale directly through rule.vm and returns its id. The intents that the app starts are read back
 * from the application's shadow, kept in app.
 */
package com.prirovan.depo

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.prirovan.depo.data.Customer
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.SHOP
import com.prirovan.depo.data.STORE
import com.prirovan.depo.data.dayOf
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.stock
import com.prirovan.depo.data.today
import com.prirovan.depo.data.totals
import com.prirovan.depo.ui.Draft
import com.prirovan.depo.ui.Scr
import com.prirovan.depo.ui.newItem
import java.util.Calendar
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
class SalesTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The application's shadow, used to read the intents started for the PDF, XML and phone
     * actions.
     */
    private val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    private fun seed(brand: String = "Beko", model: String = "X1", depot: Int = 5, serials: Boolean = true) =
        Product(newId(), "K-$model", brand, model, "Fırın", sell = 12000, buy = 8000, serials = serials)
            .also { rule.vm.saveProduct(it, depot, STORE) }

    private fun sell(p: Product, cust: Customer = Customer(newId(), "Ayşe Kaya", phone = "05551112233", address = "Atatürk Cd. 5"),
                     delivery: String? = null, qty: Int = 1): String {
        // Each line gets one serial, SN- followed by its quantity, so a sale of qty 2 carries
        // SN-2.
        val id = rule.vm.commitSale(Draft(cust, items = listOf(newItem(rule.vm.s, p).copy(qty = qty, serials = listOf("SN-$qty"))), delivery = delivery))
        return id
    }

    @Test fun newSaleFromHome() {
        val p = seed()
        rule.click("Yeni satış")
        rule.click("Yeni müşteri")
        rule.type("Ad soyad / firma unvanı", "Ayşe Kaya"); rule.type("Telefon", "05551112233")
        rule.click("Ürün seç")
        rule.click("Beko X1")
        rule.click("1 ürünü ekle")
        // Raises the line's quantity from 1 to 2.
        rule.clickIcon("Artır")
        rule.click("Dükkân")
        // Shop stock is 0, so choosing Dükkân shows a warning; the sale then takes its units from
        // Depo.
        assertTrue(rule.shows("Dükkân'da kayıtlı 0 adet var."))
        rule.click("Depo")
        rule.type("İskonto", "10")
        rule.type("Seri no (her satıra bir tane)", "SN1\nSN2")
        rule.click("Kredi kartı"); rule.click("Yarın"); rule.click("Kurulum yapılacak")
        rule.type("Not (faturada görünür)", "Kapıda ara")
        rule.click("Satışı kaydet")
        val sale = rule.vm.s.sales.single()
        // The first sale number is DEP, then the year, then 1 padded to 9 digits; the company
        // counter moves on to 2.
        assertEquals("DEP${Calendar.getInstance().get(Calendar.YEAR)}000000001", sale.no)
        assertEquals(2L, rule.vm.s.company.next)
        assertEquals(listOf(2, 10.0, listOf("SN1", "SN2"), 8000L), sale.items.single().let { listOf(it.qty, it.disc, it.serials, it.cost) })
        assertEquals(listOf("Kredi kartı", dayOf(System.currentTimeMillis() + 86_400_000), true, "Kapıda ara"),
            listOf(sale.pay, sale.delivery, sale.install, sale.note))
        // Worked: 2 × 12000 = 24000, less a 10 % discount, gives 21600.
        assertEquals(21600L, sale.totals().total)
        // Two units left STORE: 5 − 2 = 3.
        assertEquals(3, rule.vm.s.stock(p.id, STORE))
        assertEquals(listOf("Ayşe Kaya"), rule.vm.s.customers.map { it.name })
        // Saving opens the sale screen and empties the draft.
        assertEquals(Scr.Sale(sale.id), rule.vm.scr)
        assertTrue(rule.vm.draft.items.isEmpty())
    }

    @Test fun newSaleWithoutCustomerByScan() {
        // Serials are turned off here, and a barcode is then added through the one-argument
        // saveProduct.
        seed(serials = false).also { rule.vm.saveProduct(it.copy(barcode = "2900000000018")) }
        rule.vm.go(Scr.NewSale)
        com.google.mlkit.vision.codescanner.GmsBarcodeScanning.queue += "2900000000018"
        rule.click("Barkod")
        rule.click("Satışı kaydet")
        val sale = rule.vm.s.sales.single()
        // With no customer chosen, the sale keeps an empty name, no customer record is created,
        // and the screen shows Nihai tüketici.
        assertEquals("", sale.cust.name)
        assertTrue(rule.vm.s.customers.isEmpty())
        assertTrue(rule.shows("Nihai tüketici"))
    }

    @Test fun salesListSearchAndFilters() {
        val p = seed()
        // Only this sale has a delivery date, and it is the one the Teslim bekleyen filter must
        // show.
        sell(p, Customer(newId(), "Ayşe Kaya", phone = "0555"), delivery = today())
        sell(p, Customer(newId(), "Mehmet Öz", phone = "0532"), qty = 2)
        val c = sell(p, Customer(newId(), "Zeynep Ak"))
        rule.vm.cancelSale(c)
        rule.click("Satışlar")
        rule.type("No, müşteri, telefon, ürün, seri no", "0532")
        assertTrue(rule.shows("Mehmet Öz")); assertFalse(rule.shows("Ayşe Kaya"))
        // Search also covers serials and ignores case, so sn-2 finds the SN-2 of the qty 2 sale.
        rule.type("0532", "sn-2")
        assertTrue(rule.shows("Mehmet Öz")); assertFalse(rule.shows("Zeynep Ak"))
        rule.type("sn-2", "")
        rule.click("Teslim bekleyen")
        assertTrue(rule.shows("Ayşe Kaya")); assertFalse(rule.shows("Mehmet Öz"))
        // The İptal filter shows the sale cancelled above and hides the others.
        rule.click("İptal")
        assertTrue(rule.shows("Zeynep Ak")); assertFalse(rule.shows("Ayşe Kaya"))
        rule.click("Zeynep Ak")
        assertEquals(Scr.Sale(c), rule.vm.scr)
    }

    @Test fun saleScreenInvoiceReturnDeliveryAndCancel() {
        val p = seed()
        val id = sell(p, delivery = today(), qty = 3)
        rule.vm.go(Scr.Sale(id))
        rule.click("Fatura")
        // Fatura opens an ACTION_VIEW intent of type application/pdf.
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("application/pdf", it.type) }
        rule.click("XML")
        // XML goes through a chooser, and the inner intent in EXTRA_INTENT has type
        // application/xml.
        val xml = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/xml", xml.type)
        rule.click("Ara")
        // Ara dials the customer's phone through a tel: Uri.
        assertEquals("tel:05551112233", app.nextStartedActivity.data.toString())
        rule.click("İade al")
        // Raises the return quantity to 2 of the 3 units sold.
        rule.click("+")
        rule.clickLast("Dükkân")
        rule.type("Sebep (isteğe bağlı)", "Kırık")
        rule.click("İADE AL")
        val ret = rule.vm.s.moves.last()
        // The return is recorded as a move of kind return, 2 units into SHOP, linked to the sale
        // id.
        assertEquals(listOf("return", 2, SHOP, id), listOf(ret.kind, ret.qty, ret.to, ret.saleId))
        assertTrue(rule.shows("2 adet iade alındı"))
        rule.click("Teslim edildi")
        assertTrue(rule.vm.s.sales.single().delivered)
        rule.click("Satışı iptal et")
        rule.click("İptal et")
        assertTrue(rule.vm.s.sales.single().cancelled)
        // 2 came back into the shop, so the cancel puts back only the 1 still out.
        assertEquals(listOf(5 - 3 + 1, 2), listOf(rule.vm.s.stock(p.id, STORE), rule.vm.s.stock(p.id, SHOP)))
        assertTrue(rule.shows("Bu satış iptal edildi, mallar stoğa geri döndü."))
        val moves = rule.vm.s.moves.size
        // Cancelling a second time adds no moves.
        rule.vm.cancelSale(id)
        assertEquals(moves, rule.vm.s.moves.size)
    }

    @Test fun customersAddEditSellAndDelete() {
        val p = seed()
        // The customer at first exists only on the sale; saveCustomer then adds it to the customer
        // list.
        sell(p, Customer("c1", "Zeynep Ak"))
        rule.vm.saveCustomer(Customer("c1", "Zeynep Ak"))
        rule.click("Müşteriler")
        rule.clickIcon("Yeni müşteri")
        // Kaydet stays disabled until a name is entered.
        rule.onNodeWithText("Kaydet").assertIsNotEnabled()
        rule.type("Ad soyad / firma unvanı", "Çağla Can"); rule.type("TCKN (11 hane) ya da VKN (10 hane)", "12a34")
        rule.click("Kaydet")
        // The tax number keeps only digits, so 12a34 becomes 1234.
        assertEquals("1234", rule.vm.s.customers.single { it.name == "Çağla Can" }.taxNo)
        // Sorted by name without accents: Çağla before Zeynep; Zeynep spent 120 TL.
        assertTrue(rule.shows("120 TL"))
        rule.type("Ad, telefon, adres, vergi no", "zeyn")
        rule.click("Zeynep Ak")
        // The customer's screen counts one purchase.
        assertTrue(rule.shows("Aldıkları (1)"))
        rule.click("Satış yap")
        // Satış yap starts a draft for this customer.
        assertEquals("Zeynep Ak", rule.vm.draft.cust.name)
        rule.vm.back()
        rule.click("Müşteriyi sil")
        rule.clickLast("Sil")
        assertEquals(listOf("Çağla Can"), rule.vm.s.customers.map { it.name })
        // Deleting the customer leaves the sale in place.
        assertEquals(1, rule.vm.s.sales.size)
    }

    @Test fun homeFiguresAndDeliveries() {
        val p = seed(depot = 2)
        // The delivery date is yesterday and the sale is not delivered, so it still counts on
        // Home.
        sell(p, delivery = dayOf(System.currentTimeMillis() - 86_400_000))
        // A cancelled sale, which the figures below leave out.
        rule.vm.cancelSale(sell(p, Customer(newId(), "İptal Eden")))
        // Goes to Sales and then back to the Home tab before the figures are checked.
        rule.vm.go(Scr.Sales); rule.vm.tab(Scr.Home)
        // Only the sale that was not cancelled counts: one unit at 120,00.
        assertTrue(rule.shows("120,00"))
        assertTrue(rule.shows("Teslim edilecek (1)"))
        assertTrue(rule.shows("DÜŞÜK"))
        // Tapping the delivery's address opens a sale screen.
        rule.click("Atatürk Cd. 5")
        assertEquals(Scr.Sale::class, rule.vm.scr::class)
    }
}
