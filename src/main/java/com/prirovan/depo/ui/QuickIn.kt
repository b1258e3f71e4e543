/*
 * Builds the goods-in screen and the barcode label sheet. QuickIn shows the basket kept in
 * vm.quick as (product id, quantity) pairs, fills it from the product picker or from scanLoop, and
 * on confirmation hands the trimmed note to vm.quickSave before navigating back. scanLoop reopens
 * the scanner after every recognised code, so scanning goes on until a code is unknown or the
 * scanner fails. LabelSheet keeps per-product label counts in a state map while the sheet is open,
 * assigns missing barcodes first, then renders a PDF through Barcode.labels and opens it.
 */
package com.prirovan.depo.ui

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Barcode
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stockAll
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Mal giriş ekranı. Okutulan ya da seçilen ürünler sepete eklenir; onaylanınca
 * sepet not ile birlikte seçili yere kaydedilir.
 */
@Composable
fun QuickIn(vm: Vm) {
    val c = LocalContext.current
    val s = vm.s
    // The picker and note flags are kept as state objects, not only as delegates, because
    // QuickInItem and QuickInNoteField receive the objects themselves and change them.
    val pickState = remember { mutableStateOf(false) }
    var pick by pickState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    var ask by remember { mutableStateOf(false) }
    // Sums every quantity, zeros included; for [(a,2),(b,0),(c,3)] total is 5, while the confirm
    // text below counts only kinds above zero, giving 2.
    val total = vm.quick.sumOf { it.second }

    Column(Modifier
        .fillMaxSize()
        .imePadding()) {
        Top("Mal girişi", vm) {
            // Reset appears only while the basket has entries and replaces it with an empty list.
            if (vm.quick.isNotEmpty()) TextButton(onClick = { vm.quick = emptyList() }) {
                Text("Sıfırla")
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            item { with(QuickInItem(c, vm, total, pickState)) { Content() } }
            // Rows are keyed by product id, and LazyColumn rejects duplicate keys, so the basket
            // must hold each product at most once.
            items(vm.quick, key = { it.first }) { (pid, qty) ->
                CardBox(Modifier.padding(bottom = 8.dp), padding = 12.dp) { QuickInCardContent(s.product(pid), vm, pid, qty, s) }
            }
            // The note field is shown only once the basket has entries.
            if (vm.quick.isNotEmpty()) item { QuickInNoteField(noteState) }
        }
        Row(Modifier.fillMaxWidth().background(C.card).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${locName(vm.quickLoc)}'ya girecek", style = T.small)
                Text("$total adet", style = T.num)
            }
            // Saving stays disabled while total is 0, so a basket holding only zero quantities
            // cannot be saved.
            Btn("Kaydet", icon = Icons.Rounded.Check, enabled = total > 0) { ask = true }
        }
    }
    // The picker can return several products; each goes through quickAdd once, then the picker
    // closes.
    if (pick) ProductPicker(vm, onPick = { list ->
        for (p in list) vm.quickAdd(p.id)
        pick = false
    }, onClose = { pick = false })
    // Confirming saves with the trimmed note, clears the local note and leaves the screen;
    // dismissing only closes the dialog.
    if (ask) Confirm("Mal girişi kaydedilsin mi?",
        "${vm.quick.count { it.second > 0 }} çeşit, toplam $total adet ${locName(vm.quickLoc)}'ya eklenecek.",
        confirmText = "Kaydet",
        onConfirm = { vm.quickSave(note.trim()); note = ""; vm.back() }) { ask = false }
}

/** Okuma sesleri; ses üreteci açılamazsa null kalır ve ses çalınmaz. */
private val beep: ToneGenerator? by lazy {
    // The generator is created on first use and shared by every scan; runCatching turns a failing
    // constructor into null, so later beep calls are skipped.
    runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
}

/** Barkod döngüsü: bilinen kod sepete eklenir ve tarayıcı yeniden açılır. */
fun scanLoop(c: Context, vm: Vm) {
    // Each call opens the scanner once; on a known code the success listener calls scanLoop again,
    // so the restart happens from the callback rather than from a loop.
    GmsBarcodeScanning.getClient(c).startScan()
        .addOnSuccessListener { b ->
            val code = b.rawValue?.trim().orEmpty()
            val p = vm.findCode(code)
            if (p != null) {
                vm.quickAdd(p.id)
                beep?.startTone(ToneGenerator.TONE_PROP_ACK, 120)
                Toast.makeText(c, "${p.title}  +1", Toast.LENGTH_SHORT).show()
                // Restarting here keeps the scanner open for the next item.
                scanLoop(c, vm)
            } else if (code.isNotEmpty()) {
                // Bilinmeyen kod: farklı ve daha uzun bir ses, ardından ürün tanıtma formu.
                beep?.startTone(ToneGenerator.TONE_PROP_NACK, 250)
                // The loop ends on an unknown code, and the product form opens with the scanned
                // code.
                vm.dlg = Dlg.EditProduct(null, code, true)
                // The message goes through vm.toast instead of a direct Toast.
                vm.toast = "Bu barkod kayıtlı değil, ürünü bir kez tanıt"
            }
        }
        .addOnFailureListener { e -> Toast.makeText(c, "Tarayıcı açılamadı: ${e.message}", Toast.LENGTH_LONG).show() }
}

/* ---------- Etiket basımı ---------- */

/**
 * Ürünler için barkod etiketi PDF'i hazırlar. Barkodu olmayanlara önce barkod atanır;
 * her ürün için basılacak adet ayrı ayrı verilir.
 *
 * `pids` null ise arşivlenmemiş tüm ürünler listelenir; verilirse yalnızca bu ürünler
 * listelenir ve adetleri stok kadar (en az 1) önceden doldurulur.
 */
@Composable
fun LabelSheet(vm: Vm, pids: List<String>?, onClose: () -> Unit) {
    val c = LocalContext.current
    val s = vm.s
    // Stock is recomputed only when s.moves changes; each entry is a pair whose two parts are
    // added to give the count.
    val stock = remember(s.moves) { s.stockAll() }
    // Adetler sayfa açık kaldıkça burada tutulur.
    val counts = remember {
        mutableStateMapOf<String, Int>().apply {
            // Runs only on first composition, so later changes to pids do not reset counts; stock
            // pair (3,-5) gives -2 and then 1, and a product with no entry gets 0 and then 1.
            pids?.forEach { id -> put(id, (stock[id]?.let { it.first + it.second } ?: 0).coerceAtLeast(1)) }
        }
    }
    var price by remember { mutableStateOf(true) }
    var q by remember { mutableStateOf("") }
    // Counts every product in the map, including ones the search currently hides.
    val toPrint = counts.values.sum()
    // Archived products are never listed, and a given pids list limits rows to those ids.
    val shown = s.products.filter {
        !it.archived && (pids == null || it.id in pids) &&
            (q.isBlank() || matches(q, it.brand, it.model, it.code, it.cat))
    }

    Sheet("Etiket bas", onClose,
        bottom = {
            Btn("PDF oluştur ($toPrint etiket)", Modifier.weight(1f), icon = Icons.Rounded.Print,
                enabled = toPrint > 0) {
                // Barkodu olmayan ürün varsa önce barkod atanır.
                if (counts.keys.any { s.product(it)?.barcode.isNullOrBlank() }) vm.assignBarcodes()
                // Güncel durumdan okunur ki yeni atanan barkodlar da etikete girsin.
                val fresh = counts.filter { it.value > 0 }
                    .mapNotNull { (id, n) -> vm.s.product(id)?.let { Barcode.Label(it, n) } }
                // Zero counts and ids no longer found in the state were dropped above; any
                // exception while building the PDF becomes a toast instead of opening a file.
                runCatching { Barcode.labels(c, fresh, price) }
                    .onSuccess { openFile(c, it, "application/pdf") }
                    .onFailure { vm.toast = "PDF oluşturulamadı" }
            }
        },
    ) {
        // Tapping anywhere on the row toggles price, same as the switch.
        Row(Modifier.fillMaxWidth().clickable { price = !price },
            verticalAlignment = Alignment.CenterVertically) {
            Text("Fiyat yazılsın", Modifier.weight(1f), style = T.body)
            Switch(price, { price = it }, colors = SwitchDefaults.colors(checkedTrackColor = C.teal))
        }
        // Toplu doldurma ve arama yalnızca tüm ürünler listelenirken gösterilir.
        if (pids == null) {
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Unlike the initial fill, this allows 0, so products with no stock get no labels;
                // only the rows matching the current search are changed.
                Chip("Hepsine stok kadar", false) { shown.forEach { p -> counts[p.id] = (stock[p.id]?.let { it.first + it.second } ?: 0).coerceAtLeast(0) } }
                Chip("Hepsine 1", false) { shown.forEach { counts[it.id] = 1 } }
                // Clears every count, including rows hidden by the search.
                Chip("Sıfırla", false, C.red) { counts.clear() }
            }
            SearchBox(q, { q = it }, "Ürün ara")
            Spacer(Modifier.height(8.dp))
        }
        Text("PDF açılınca yazdır'a bas. A4'e 24 etiket sığar.",
            Modifier.padding(start = 4.dp, bottom = 8.dp), style = T.small)
        for (p in shown) {
            // A product without an entry in counts shows and is treated as 0.
            val n = counts[p.id] ?: 0
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp))
                    .background(C.card).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                    Text(p.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.bodyB)
                    // A blank barcode shows a hint, since one is assigned when the PDF is made.
                    Text(p.barcode.ifBlank { "barkod oluşturulacak" }, style = T.small)
                }
                // Uses n from this composition and never goes below 0.
                IconButton(
                    onClick = { counts[p.id] = (n - 1).coerceAtLeast(0) },
                    content = { Icon(Icons.Rounded.Remove, null) },
                )
                Text(n.toString(), textAlign = TextAlign.Center, style = T.h,
                    modifier = Modifier.widthIn(min = 24.dp))
                // There is no upper limit on the count.
                IconButton(
                    onClick = { counts[p.id] = n + 1 },
                    content = { Icon(Icons.Rounded.Add, null) },
                )
            }
        }
    }
}
