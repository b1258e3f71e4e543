/*
 * Shows a bottom sheet for recording stock receipts ("in"), transfers between depo and dukkan, or
 * count corrections (any other kind), all driven by the same local form state. While no product is
 * chosen, the sheet shows a searchable or scannable product list. Once a product is chosen, it
 * shows the location chips, quantity, cost, serial and note fields for that kind. Saving sends one
 * Move or fix call to the Vm, shows a toast and closes the sheet.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.Move
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.moneyInput
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.parseMoney
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stock

@Composable
fun StockSheet(vm: Vm, kind: String, pid0: String?, onClose: () -> Unit) {
    val s = vm.s
    var pid by remember { mutableStateOf(pid0) }
    var q by remember { mutableStateOf("") }
    // A count correction starts empty so the user must type the counted amount; the other kinds
    // default to one unit.
    var qty by remember { mutableStateOf(if (kind == "fix") "" else "1") }
    var loc by remember { mutableStateOf("depo") }
    // Prefills the purchase price only when a product is passed in; picking a product later sets
    // cost again from its buy price.
    var cost by remember { mutableStateOf(pid0?.let { product(s, it) }?.let { moneyInput(it.buy) } ?: "") }
    var sn by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val selected = pid?.let { product(s, it) }
    val context = LocalContext.current
    val title = if (kind == "in") "Mal girişi" else if (kind == "transfer") "Transfer" else "Sayım düzeltme"
    // qty holds only digits, so parsing fails only when it is empty or too large for Int; -1 then
    // keeps the form from saving.
    val n = qty.toIntOrNull() ?: -1
    // For a transfer, loc is the source, so this is the stock available to move; for the other
    // kinds it is the stock currently recorded at the chosen place.
    val have = if (selected != null) stock(s, selected.id, loc) else 0
    // A correction may record zero because a count can find nothing, while receipts and transfers
    // need at least one unit.
    val ok = selected != null && (if (kind == "fix") n >= 0 else n > 0)

    Sheet(title, onClose, buttons = {
        Btn("Kaydet", Modifier.weight(1f), Icons.Rounded.Check, enabled = ok) {
            val now = System.currentTimeMillis()
            // Serials may be separated by newlines or commas, so "A1, A2\n\nA3" becomes [A1, A2,
            // A3].
            val sns = sn.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }
            if (kind == "in") {
                val c = parseMoney(cost)
                vm.move(Move(newId(), selected!!.id, "in", n, to = loc, at = now, note = note.trim(), serials = sns, cost = c))
                // A positive entered cost that differs from the product's buy price also becomes
                // the product's new buy price; a blank or zero cost leaves the product unchanged.
                if (c != null && c > 0 && c != selected.buy) vm.saveProduct(selected.copy(buy = c))
            } else if (kind == "transfer") {
                // Only two places take part in transfers, so the destination is always the one
                // that is not the source.
                val to = if (loc == "depo") "dukkan" else "depo"
                vm.move(Move(newId(), selected!!.id, "transfer", n, loc, to, now, note.trim(), serials = sns))
            } else {
                // The counted amount n is passed as is, and a blank note falls back to "Sayım".
                vm.fix(selected!!.id, loc, n, note.trim().ifBlank { "Sayım" })
            }
            vm.setToast("Kaydedildi"); onClose()
        }
    }) {
        // 1) Ürünü seç
        if (selected == null) {
            // A scanned barcode selects its product and fills its cost; an unknown code is put
            // into the search box instead.
            SearchBox(q, { q = it }, "Ürün ara", onBarcode = { code ->
                val ex = vm.findCode(code)
                if (ex != null) { pid = ex.id; cost = moneyInput(ex.buy) }
                else { vm.setToast("Bu barkodla ürün yok"); q = code }
            })
            Spacer(Modifier.height(8.dp))
            // Archived products are hidden, and the list is capped at 40 rows, so more specific
            // queries are needed to reach the rest.
            val list = s.products.filter { !it.archived && (q.isBlank() || matches(q, it.brand, it.model, it.code, it.barcode, it.cat)) }.take(40)
            list.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(C.card)
                    .clickable { pid = p.id; cost = moneyInput(p.buy) }.padding(12.dp)) {
                    Column(Modifier.weight(1f)) { Text(p.title, style = T.bodyB); Text(p.cat, style = T.small) }
                    // Shows the total across both places, not the stock at the selected place.
                    Text("${stock(s, p.id, "dukkan") + stock(s, p.id, "depo")}", style = T.bodyB)
                }
            }
            // The empty hint appears only when there are no products at all, not when the search
            // matches nothing.
            if (s.products.isEmpty()) Empty("Önce Ürünler sekmesinden ürün ekle.")
            // Opens the product editor with null, which starts a new product.
            TextButton(onClick = { vm.setDlg(Dlg.EditProduct(null)) }) { }
        } else {
            // 2) Seçilen ürün önizleme; ürün dışarıdan verildiyse değiştirilemez
            CardBox(onClick = if (pid0 == null) ({ pid = null }) else null) {
                Row {
                    Column(Modifier.weight(1f)) { Text(selected.title, style = T.bodyB); Text(selected.cat, style = T.small) }
                    Text("${stock(s, selected.id, "dukkan") + stock(s, selected.id, "depo")}", style = T.bodyB)
                }
            }
            Spacer(Modifier.height(14.dp))
            // 3) Giriş yeri
            Text(
                if (kind == "in") "Nereye girdi?" else if (kind == "transfer") "Nereden nereye?" else "Hangi yer sayıldı?",
                style = T.small, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
            )
            // For transfers, each chip picks a direction by setting the source place; the other
            // kinds offer every place in LOCS.
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (kind == "transfer") {
                    Chip("Depo → Dükkân", loc == "depo") { loc = "depo" }
                    Chip("Dükkân → Depo", loc == "dukkan") { loc = "dukkan" }
                } else LOCS.forEach { l -> Chip(locName(l), loc == l) { loc = l } }
            }
            Field(qty, { qty = it.filter { ch -> ch.isDigit() } },
                if (kind == "fix") "Sayımda bulunan adet (şu an kayıtlı: $have)" else "Adet", number = true, suffix = "adet")
            // This only shows a warning when the transfer exceeds the recorded stock.
            if (kind == "transfer" && n > have)
                Text("${locName(loc)}'da kayıtlı sadece $have adet var.", style = T.small.copy(color = C.red), modifier = Modifier.padding(bottom = 8.dp))
            // For example, with 5 recorded and 3 counted it shows "Fark: -2" in red, and with 7
            // counted it shows "+2" in green.
            if (kind == "fix" && n >= 0 && n != have)
                Text("Fark: ${if (n > have) "+" else ""}${n - have} adet",
                    style = T.bodyB.copy(color = if (n > have) C.green else C.red), modifier = Modifier.padding(bottom = 8.dp))
            if (kind == "in") Field(cost, { cost = it }, "Birim alış fiyatı (KDV dahil)",
                number = true, suffix = "TL")
            // Serial numbers are asked only for products that track serials and never for count
            // corrections.
            if (kind != "fix" && selected.serials) Field(sn, { sn = it }, "Seri numaraları (isteğe bağlı, her satıra bir tane)",
                lines = 3, supporting = { serialsHint(sn) })
            Field(note, { note = it }, if (kind == "in") "Not (tedarikçi, irsaliye no…)" else "Not")
        }
    }
}
