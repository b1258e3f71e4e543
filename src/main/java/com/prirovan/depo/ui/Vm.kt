/*
 * Holds the app's whole inventory state as one Compose-observable AppState and treats every change
 * as copy-and-replace: each mutator builds a new AppState and hands it to set, which assigns it to
 * s and persists it through Store.save. Stock changes are never written as totals; receipts,
 * opening stock, count corrections, sales, cancellations, returns and imports each append Move
 * records. Screen navigation is a back stack of Scr values, alongside dialog, toast, quick-entry
 * and sale-draft state that the UI reads. Imports may start a sequential background photo download
 * that writes file names back into the current state as each finishes.
 */
package com.prirovan.depo.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Barcode
import com.prirovan.depo.data.Company
import com.prirovan.depo.data.Customer
import com.prirovan.depo.data.Demo
import com.prirovan.depo.data.Move
import com.prirovan.depo.data.Photos
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.Store
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stock
import kotlinx.coroutines.launch

class Vm(app: Application) : AndroidViewModel(app) {
    /**
     * Loaded once when the ViewModel is built; the private setter means changes arrive only
     * through set, so memory and storage stay in step.
     */
    var s by mutableStateOf(Store.load(app)); private set
    /**
     * scr reads stack.last(), so the stack must never be empty; tab clears it and immediately adds
     * a screen.
     */
    val stack = mutableStateListOf<Scr>(Scr.Home)
    val scr: Scr get() = stack.last()
    var dlg: Dlg? by mutableStateOf(null)
    var toast: String? by mutableStateOf(null)
    var draft by mutableStateOf(Draft())

    var quick by mutableStateOf<List<Pair<String, Int>>>(emptyList())
    var quickLoc by mutableStateOf("depo")

    var downloading by mutableStateOf(0)

    fun go(x: Scr) { stack.add(x) }
    fun tab(x: Scr) { stack.clear(); stack.add(x) }
    /**
     * Pops while more than one screen is stacked, swaps a lone non-Home tab for Home, and returns
     * false only when Home is alone, leaving the system back action to the caller.
     */
    fun back(): Boolean = when {
        stack.size > 1 -> { stack.removeAt(stack.lastIndex); true }
        scr != Scr.Home -> { tab(Scr.Home); true }
        else -> false
    }

    private fun set(n: AppState) { s = n; Store.save(n) }

    /**
     * Lookup order is exact barcode, then a case-insensitive code match that skips products with
     * blank codes, then the Demo catalog; a demo hit is stored as a new product with a fresh id.
     */
    fun findCode(code: String): Product? {
        s.products.find { it.barcode == code }?.let { return it }
        s.products.find { it.code.isNotBlank() && it.code.equals(code, true) }?.let { return it }
        val d = Demo.find(code) ?: return null
        val p = d.copy(id = newId()); saveProduct(p); toast = "Demo ürün eklendi: ${p.title}"; return p
    }
    fun openCode(code: String) {
        val p = findCode(code)
        // An unknown code opens the product editor prefilled with that code.
        if (p != null) go(Scr.Product(p.id))
        else { toast = "Bu barkodla ürün yok, yeni ürün olarak ekle"; dlg = Dlg.EditProduct(null, code) }
    }

    /**
     * A new product goes to the front with n; an existing entry adds n clamped at zero, so (a,2)
     * with n = -5 becomes (a,0) and stays listed until quickSave drops it.
     */
    fun quickAdd(pid: String, n: Int = 1) {
        val i = quick.indexOfFirst { it.first == pid }
        quick = if (i < 0) listOf(pid to n) + quick
        else quick.mapIndexed { j, (a, q) -> if (j == i) a to (q + n).coerceAtLeast(0) else a to q }
    }
    fun quickSave(note: String) {
        val now = System.currentTimeMillis()
        // Only positive entries become moves, all sharing one timestamp and quickLoc, with cost
        // taken from the product's buy price at save time, or null if the product is gone.
        val mv = quick.filter { it.second > 0 }.map { (pid, q) ->
            Move(id = newId(), pid = pid, kind = "in", qty = q, to = quickLoc, ts = now,
                note = note, cost = s.product(pid)?.buy)
        }
        set(s.copy(moves = s.moves + mv))
        toast = "${mv.sumOf { it.qty }} adet girildi"
        quick = emptyList()
    }

    fun saveProduct(p: Product, firstQty: Int = 0, firstLoc: String = "depo") {
        val exists = s.products.any { it.id == p.id }
        // Replaces the product with the same id, or appends it when the id is new.
        var n = s.copy(
            products = if (exists)
                s.products.map { if (it.id == p.id) p else it } else s.products + p
        )
        // A category not yet in cats is added so category lists include it.
        if (p.cat.isNotBlank() && p.cat !in n.cats) n = n.copy(cats = n.cats + p.cat)
        // Opening stock is written only for a new product with a positive firstQty.
        if (!exists && firstQty > 0) n = n.copy(moves = n.moves + Move(
            id = newId(), pid = p.id, kind = "in", qty = firstQty, to = firstLoc,
            ts = System.currentTimeMillis(), note = "Açılış stoğu", cost = p.buy))
        set(n)
    }
    /** Arşivle/geri al — ürün ve geçmişi silinmez. */
    fun archiveProduct(id: String, v: Boolean) {
        set(s.copy(products = s.products.map { if (it.id == id) it.copy(archived = v) else it }))
    }
    fun move(m: Move) = set(s.copy(moves = s.moves + m))
    /** Sayım: gerçek miktar ile teorik arasındaki farkı düzeltme hareketi olarak işle. */
    fun fix(pid: String, loc: String, real: Int, note: String) {
        // diff is real minus recorded stock: with 7 recorded and 4 counted, diff is -3 and the
        // move takes 3 out of loc; counting 10 gives a move of 3 into loc.
        val diff = real - s.stock(pid, loc)
        if (diff == 0) return
        move(Move(id = newId(), pid = pid, kind = "fix", qty = kotlin.math.abs(diff),
            from = if (diff < 0) loc else null, to = if (diff > 0) loc else null,
            ts = System.currentTimeMillis(), note = note))
    }

    fun saveCustomer(c: Customer) {
        val list = if (s.customers.any { it.id == c.id })
            s.customers.map { if (it.id == c.id) c else it } else s.customers + c
        set(s.copy(customers = list))
    }
    fun deleteCustomer(id: String) = set(s.copy(customers = s.customers.filter { it.id != id }))

    /** Belge numarası üretir (önek + yıl + 9 haneli sıra). */
    fun nextNo(co: Company = s.company): String {
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        // Keeps only letters and digits, upper-cased, padded with X to three: prefix "a.b" with
        // next 42 gives "ABX", the current year, then "000000042"; the counter is not advanced
        // here.
        val pre = co.prefix.uppercase().filter { it.isLetterOrDigit() }.padEnd(3, 'X').take(3)
        val q = "%09d".format(co.next)
        return "$pre$year$q"
    }

    /** Satışı tamamla: müşteri kaydı, stok çıkışları ve satış kaydı tek adımda. */
    fun commitSale(d: Draft): String {
        val now = System.currentTimeMillis()
        val cust = d.cust
        var n = s
        // The customer is upserted by id only when named and the draft asks to save it.
        if (cust.name.isNotBlank() && d.saveCustomer) {
            n = if (n.customers.any { it.id == cust.id })
                n.copy(customers = n.customers.map { if (it.id == cust.id) cust else it })
            else n.copy(customers = n.customers + cust)
        }
        // Numbering from n.company in the same state that increments next keeps the printed number
        // and the counter in step; each item's cost is the product's current buy price, or 0 if
        // the product is missing.
        val sale = Sale(
            id = newId(), no = nextNo(n.company), ettn = java.util.UUID.randomUUID().toString(),
            ts = now, cust = cust,
            items = d.items.map { it.copy(cost = n.product(it.pid)?.buy ?: 0) },
            pay = d.pay, delivery = d.delivery, install = d.install, note = d.note.trim())
        // One sale move per line takes its quantity out of that line's location and links back to
        // the sale.
        val mv = sale.items.map { Move(id = newId(), pid = it.pid, kind = "sale", qty = it.qty,
            from = it.loc, ts = now, note = cust.name, saleId = sale.id, serials = it.serials) }
        set(n.copy(moves = n.moves + mv, sales = n.sales + sale,
            company = n.company.copy(next = n.company.next + 1)))
        // The draft is reset only after the state is saved.
        draft = Draft()
        return sale.id
    }
    fun setDelivered(id: String, v: Boolean) =
        set(s.copy(sales = s.sales.map { if (it.id == id) it.copy(delivered = v) else it }))

    /** Tüm satışı iptal et: stok satıldığı yere geri döner. */
    fun cancelSale(id: String) {
        val sale = s.sales.find { it.id == id } ?: return
        // Missing or already cancelled sales are ignored, so stock is never put back twice.
        if (sale.cancelled) return
        val now = System.currentTimeMillis()
        // Each line puts back only what is still out: returns already brought the rest in.
        val back = sale.items.mapNotNull { val out = it.qty - returned(id, it.pid)
            if (out <= 0) null else Move(id = newId(), pid = it.pid, kind = "cancel",
            qty = out, to = it.loc, ts = now, note = sale.no, saleId = id, serials = it.serials) }
        set(s.copy(moves = s.moves + back,
            sales = s.sales.map { if (it.id == id) it.copy(cancelled = true) else it }))
    }
    /** Satıştan iade: stok geri alınır ve satışa bağlanır. */
    fun returnItem(saleId: String, idx: Int, qty: Int, loc: String, note: String) {
        val sale = s.sales.find { it.id == saleId } ?: return
        // An index outside the sale's items does nothing.
        val item = sale.items.getOrNull(idx) ?: return
        // The note joins the sale number and the given note with " · ", leaving out blank parts.
        move(Move(id = newId(), pid = item.pid, kind = "return", qty = qty, to = loc,
            ts = System.currentTimeMillis(), note = listOf(sale.no, note).filter { it.isNotBlank() }.joinToString(" · "),
            saleId = saleId))
    }
    /**
     * Totals the quantities of return moves for this sale and product.
     */
    fun returned(saleId: String, pid: String) =
        s.moves.filter { it.saleId == saleId && it.pid == pid && it.kind == "return" }.sumOf { it.qty }

    fun saveCompany(c: Company) = set(s.copy(company = c))
    fun restore(n: AppState) = set(n)

    fun newBarcode(): String = Barcode.next(s.products.map { it.barcode })
    /** Barkodu olmayan ürünlere sıradan barkod atar; atanan adedi döner. */
    fun assignBarcodes(): Int {
        // used grows with each assigned barcode, so every Barcode.next call in this pass also sees
        // the codes handed out earlier in it.
        val used = s.products.map { it.barcode }.toMutableList()
        var n = 0
        val ps = s.products.map { p ->
            if (p.barcode.isNotBlank()) p else { val b = Barcode.next(used); used += b; n++; p.copy(barcode = b) }
        }
        // State is saved only when at least one barcode was assigned.
        if (n > 0) set(s.copy(products = ps))
        return n
    }

    /** Listeden toplu aktarım: kod ya da barkodla eşleşen ürün güncellenir, yoksa
     *  yeni ürün eklenir; yeni ürünlerde dükkan/depo adetleri açılış stoğu olur. */
    fun importProducts(list: List<Imp>) {
        val now = System.currentTimeMillis()
        var n = s
        val photos = mutableListOf<Pair<String, String>>()
        for (imp in list) {
            val p = imp.p
            // Matching runs against n, which already holds rows imported earlier in this list, so
            // a repeated code or barcode updates that product instead of adding a second one.
            val exist = n.products.find { (p.code.isNotBlank() && it.code == p.code) ||
                (p.barcode.isNotBlank() && it.barcode == p.barcode) }
            // A matched product keeps its id and stored photo; every other field comes from the
            // imported row.
            val prod = if (exist != null) p.copy(id = exist.id) else p
            // Mevcut ürünün fotoğrafı korunur.
            val merged = if (exist != null) prod.copy(photo = exist.photo) else prod
            if (imp.img != null) photos += merged.id to imp.img
            n = n.copy(products = if (exist != null)
                n.products.map { if (it.id == exist.id) merged else it } else n.products + merged)
            if (merged.cat.isNotBlank() && merged.cat !in n.cats) n = n.copy(cats = n.cats + merged.cat)
            // Shop and store quantities become opening stock for new products only, into "dukkan"
            // and "depo".
            if (exist == null) {
                if (imp.shop > 0) n = n.copy(moves = n.moves + Move(id = newId(), pid = merged.id,
                    kind = "in", qty = imp.shop, to = "dukkan", ts = now, note = "Listeden aktarıldı", cost = merged.buy))
                if (imp.store > 0) n = n.copy(moves = n.moves + Move(id = newId(), pid = merged.id,
                    kind = "in", qty = imp.store, to = "depo", ts = now, note = "Listeden aktarıldı", cost = merged.buy))
            }
        }
        set(n)
        toast = "${list.size} ürün aktarıldı" + if (photos.isNotEmpty()) ", resimler iniyor…" else ""
        // The whole import is saved in one set before any photo download starts.
        if (photos.isNotEmpty()) downloadPhotos(photos)
    }

    /** Verilen URL'lerden resimleri sırayla indirir (arka planda). */
    private fun downloadPhotos(list: List<Pair<String, String>>) {
        val app = getApplication<Application>()
        // downloading counts pending files and drops by one per item whether or not it succeeded.
        downloading = list.size
        kotlinx.coroutines.MainScope().launch {
            var ok = 0
            // Items run one after another because each download reuses the same cache file before
            // Photos.save reads it.
            for ((pid, url) in list) {
                val name = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // Any network or save failure becomes null and counts as not downloaded.
                    runCatching {
                        val f = java.io.File(app.cacheDir, "indir.img")
                        val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                            connectTimeout = 10000; readTimeout = 20000; instanceFollowRedirects = true }
                        conn.inputStream.use { ins -> f.outputStream().use { outs -> ins.copyTo(outs) } }
                        Photos.save(app, android.net.Uri.fromFile(f), pid)
                    }.getOrNull()
                }
                if (name != null) {
                    ok++
                    // Ürün hâlâ varsa fotoğrafını yaz, silinmişse sessizce atla.
                    s.product(pid)?.let { if (it.photo != name) set(s.copy(products = s.products.map { p -> if (p.id == pid) p.copy(photo = name) else p })) }
                }
                downloading--
            }
            // The final toast compares successes with the number of queued photos.
            toast = if (ok == list.size) "Resimler indirildi" else "$ok/${list.size} resim indirildi (internet bağlantısını kontrol et)"
        }
    }
}
