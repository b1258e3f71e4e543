/*
 * Shows the sales list, a sale's detail screen with its cancel and return dialogs, and a
 * multi-select product picker sheet, all driven by the AppState held in `vm.s`. `Sales` filters
 * and sorts the sales for display, and tapping a row navigates through `vm.go(Scr.Sale(id))`.
 * `SaleScreen` then finds that sale by id and routes cancel and return actions to `vm.cancelSale`
 * and `vm.returnItem`. `ProductPicker` collects product ids in a state list and resolves them to
 * `Product` objects only when the user confirms.
 */
package com.prirovan.depo.ui

import com.prirovan.depo.data.AppState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.showDateTime
import com.prirovan.depo.data.showDay
import com.prirovan.depo.data.totals
import com.prirovan.depo.data.tl0
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import androidx.compose.ui.text.font.FontWeight
import com.prirovan.depo.data.Invoice
import java.io.File
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.locName
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.draw.clip
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stockAll
import com.prirovan.depo.data.tl

@Composable
fun Sales(vm: Vm) {
    // Every filter and count below reads this snapshot again on each recomposition.
    val s = vm.s
    // rememberSaveable keeps the search text and filter across configuration changes. The filter
    // value is the chip index from SalesHeader: 0 is all, 1 is awaiting delivery, 2 is cancelled.
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // The text search matches the sale number, the customer's name and phone, and each item's name
    // plus its serials joined by spaces, so searching a serial number finds its sale. Results are
    // sorted newest first by ts.
    val list = s.sales
        .filter { sale ->
            val fp = when (filter) {
                // A sale awaits delivery only if it has a delivery date, is not yet delivered and
                // is not cancelled. A cancelled sale with a delivery date appears only under
                // filter 2.
                1 -> !sale.cancelled && !sale.delivered && sale.delivery != null
                2 -> sale.cancelled
                else -> true
            }
            // The text search only runs for sales that pass the status filter
            fp && (query.isBlank() || matches(query, sale.no, sale.cust.name, sale.cust.phone, sale.items.joinToString(" ") { it.name + " " + it.serials.joinToString(" ") }))
        }
        .sortedByDescending { it.ts }

    // The Box lets the button float over the list at the bottom end. The 90dp bottom padding on
    // the list keeps the last card from being hidden under it.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 90.dp),
        ) {
            // The header is the first lazy item, so it scrolls away with the cards.
            item {
                SalesHeader(s, query, { query = it }, filter, { filter = it })
            }
            // This adds a message but still emits the (empty) items block. EmptySales decides
            // which text to show.
            if (list.isEmpty()) {
                item { EmptySales(s) }
            }
            // Keying by id keeps each card's identity when filtering or sorting reorders the list.
            // LazyColumn needs these ids to be unique among the shown sales.
            items(list, key = { it.id }) { sale ->
                SaleRow(vm, sale)
            }
        }
        // Starts a new sale by navigating to Scr.NewSale.
        ExtendedFloatingActionButton(
            text = { Text("Nueva venta") },
            icon = { Icon(Icons.Default.Add, null) },
            onClick = { vm.go(Scr.NewSale) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            shape = RoundedCornerShape(18.dp),
            containerColor = C.teal,
            contentColor = Color.White
        )
    }
}

// One sale card: customer, items, date and number on the left; total and status on the right.
@Composable
fun SaleRow(vm: Vm, x: Sale) {
    CardBox(Modifier.padding(bottom = 8.dp), onClick = { saleRowClick(vm, x) }, 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank customer name is shown as a fixed fallback label.
                Text(x.cust.name.ifBlank { "Nihai tüketici" }, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The quantity prefix appears only above 1. For example, 2 of A and 1 of B shows
                // as "2× A, B".
                Text(x.items.joinToString(", ") { (if (it.qty > 1) "${it.qty}× " else "") + it.name }, style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(showDateTime(x.ts) + " · ${x.no}", style = T.small.copy(fontSize = 11.sp))
            }
            Column(horizontalAlignment = Alignment.End) {
                // The total is recomputed through totals() on each composition. Cancelled sales
                // keep their total but in the muted colour.
                Text(tl0(x.totals().total), style = T.bodyB.copy(color = if (x.cancelled) C.mute else C.ink))
                // Branch order sets priority: cancelled beats everything, then a pending delivery
                // date, then delivered, otherwise the payment text. A cancelled sale that was
                // delivered still shows İPTAL.
                when {
                    x.cancelled -> Text("İPTAL", style = T.small.copy(color = C.red))
                    x.delivery != null && !x.delivered -> Text("Teslim: ${showDay(x.delivery)}", style = T.small.copy(color = C.amber))
                    x.delivered -> Text("Teslim edildi", style = T.small.copy(color = C.green))
                    else -> Text(x.pay, style = T.small)
                }
            }
        }
    }
}

private fun saleRowClick(vm: Vm, x: Sale) { vm.go(Scr.Sale(x.id)) }

// Satışın PDF faturasını üretir; hata olursa bildirim gösterip null döner
fun saleScreenPdf(context: Context, vm: Vm, x: Sale): File? = runCatching { Invoice.pdf(context, vm.s.company, x) }
    .onFailure { vm.toast = "PDF oluşturulamadı: ${it.message}" }
    .getOrNull()

// ─────────────────────────────────────────────────────────────────────────────
// SATIŞ DETAYI + İADE
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun SaleScreen(vm: Vm, id: String) {
    // If no sale has this id, the screen navigates back and returns before drawing anything.
    val x = vm.s.sales.firstOrNull { it.id == id } ?: run { vm.back(); return }
    val context = LocalContext.current
    val t = x.totals()
    // These are created as MutableState holders, not just delegates, so the holders can be handed
    // to SaleItemContent and SaleItemRow. Any write to them there also changes `cancel` and `ret`,
    // which drive the dialogs at the end.
    val cancelState = remember { mutableStateOf(false) }
    var cancel by cancelState
    // The value is an index into x.items; null means no return dialog is open.
    val retState = remember { mutableStateOf<Int?>(null) }  // iade edilecek kalem
    var ret by retState
    // One object supplies both ends of the list: its Content() renders above the item rows and its
    // invoke() below them.
    val content = SaleItemContent(x, context, vm, id, t, cancelState)
    Column(Modifier.fillMaxSize()) {
        Top(x.no, vm)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item { with(content) { Content() } }
            // Each item index gets its own SaleItemRow that shares retState.
            items(x.items.size) { i -> with(SaleItemRow(x, vm, retState)) { Content(i) } }
            item { with(content) { invoke() } }
        }
    }
    // Confirming cancels the sale by id and shows a toast; the button passes the screen's id, not
    // x.id.
    if (cancel) Confirm("Satış iptal edilsin mi?",
        "Mallar satıldıkları yere (dükkân/depo) geri eklenir. Belge \"İPTAL\" olarak kalır. Fatura entegratörde kesildiyse orada da iptal etmen gerekir.",
        "İptal et", onConfirm = { vm.cancelSale(id); vm.toast = "Satış iptal edildi" }, onCancel = { cancel = false })
    // Closing the dialog in any way sets ret back to null, which removes ReturnDialog from
    // composition.
    ret?.let { i -> ReturnDialog(vm, x, i) { ret = null } }
}

/** Satış kaleminden iade alma: adet, konulacak yer ve sebep seçimi. */
@Composable
private fun ReturnDialog(vm: Vm, x: Sale, i: Int, onClose: () -> Unit) {
    // The returnable limit is the sold quantity minus what was already returned for this sale and
    // product id. For example, 5 sold and 2 returned gives maxQ 3. Lines of the same product share
    // one returned count.
    val it = x.items[i]
    val maxQ = it.qty - vm.returned(x.id, it.pid)
    // These use plain remember, so quantity, place and note start fresh each time the dialog is
    // reopened.
    var q by remember { mutableIntStateOf(1) }
    // The place starts as "depo" and the location chips overwrite it with a LOCS entry.
    var to by remember { mutableStateOf("depo") }
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton({
                // The item is passed by index i together with the quantity, place and note; then a
                // toast shows and the dialog closes.
                vm.returnItem(x.id, i, q, to, note)
                vm.toast = "İade alındı"
                onClose()
            }) { Text("İADE AL") }
        },
        dismissButton = { TextButton(onClose) { Text("İptal") } },
        title = { Text("İade Al") },
        text = {
            Column(Modifier, Arrangement.Top, Alignment.Start) {
                Text(it.name, style = T.bodyB)
                Row(Modifier.padding(vertical = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
                    // The minus button stops at 1 and the plus button stops at maxQ.
                    IconButton({ if (q > 1) q-- }) { Text("−") }
                    Text("$q adet", style = T.h)
                    IconButton({ if (q < maxQ) q++ }) { Text("+") }
                }
                Text("Nereye konacak?", style = T.small)
                Row(Modifier.padding(vertical = 8.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
                    // Each LOCS entry gets one chip, highlighted when it equals the current
                    // choice.
                    LOCS.forEach { Chip(locName(it), to == it) { to = it } }
                }
                Field(note, { note = it }, "Sebep (isteğe bağlı)")
                Text(
                    "İade faturasını entegratöründen ayrıca kesmeyi unutma.",
                    style = T.small,
                )
            }
        },
        containerColor = C.card,
    )
}

/**
 * The sheet supports multi-select by product id. Confirming hands the selected ids to onPick as
 * Products, in tap order.
 */
@Composable fun ProductPicker(
    vm: Vm,
    onPick: (List<Product>) -> Unit,
    onClose: () -> Unit,
) {
    var productSearch by remember { mutableStateOf("") }

    // The stock map is rebuilt only when vm.s.moves changes, not on every keystroke in the search.
    val stockMap = remember(vm.s.moves) { vm.s.stockAll() }
    // Ids are added only after an `in` check, so the list holds no duplicates. It is not saveable,
    // so it is lost on configuration changes.
    val selected = remember { mutableStateListOf<String>() }
    Sheet(
        title = "Ürün seç",
        onClose = onClose,
        bottom = {
            Btn(
                if (selected.isEmpty()) "Ürünlere dokunarak seç"
                else "${selected.size} ürünü ekle",
                Modifier.weight(1f),
                Icons.Rounded.Check,
                enabled = selected.isNotEmpty(),
            ) {
                // Ids that no longer resolve to a product are dropped by mapNotNull.
                onPick(selected.mapNotNull { vm.s.product(it) })
            }
        },
    ) {
        // A code found by findCode is added to the selection once. An unknown code is put into the
        // search text instead, so the list filters by it.
        SearchBox(
            productSearch,
            { productSearch = it },
            "Marka, model, kod",
            onCode = { code ->
                val p = vm.findCode(code)
                if (p != null) { if (p.id !in selected) selected.add(p.id) }
                else productSearch = code
            },
        )
        if (selected.isNotEmpty()) {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${selected.size} seçili",
                    style = T.bodyB.copy(color = C.teal),
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { selected.clear() }) { Text("Temizle", style = T.small) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The list keeps non-archived products, matches the search against brand, model, code,
        // barcode, category and colour, and sorts by category then brand. It is capped at 120,
        // which bounds how many rows are built.
        val filtered = vm.s.products
            .filter { !it.archived }
            .filter {
                productSearch.isBlank() || matches(
                    productSearch, it.brand, it.model, it.code, it.barcode, it.cat, it.color,
                )
            }
            .sortedWith(compareBy({ it.cat }, { it.brand }))
            .take(120)
        filtered.forEach { p ->
            val s = stockMap[p.id] ?: (0 to 0)
            val isSel = p.id in selected
            // Tapping the row and ticking the checkbox both toggle the same id in selected.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSel) C.tealSoft else C.card)
                    .clickable { if (isSel) selected.remove(p.id) else selected.add(p.id) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = isSel,
                    onCheckedChange = { if (it) selected.add(p.id) else selected.remove(p.id) },
                    colors = CheckboxDefaults.colors(checkedColor = C.teal),
                )
                ProductImage(p, 44.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.title, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${p.cat} · ${tl(p.sell)}", style = T.small)
                }
                StockBadge(s.first, s.second, p.min)
            }
        }
        // This message appears only when no products exist at all. A search that filters
        // everything out leaves the area empty.
        if (vm.s.products.isEmpty()) Empty("Henüz ürün yok.")
    }
}

/** Satış listesi başlığı: arama ve Tümü / Teslim bekleyen / İptal süzgeci. */
@Composable
private fun SalesHeader(s: AppState, query: String, onQuery: (String) -> Unit, filter: Int, onFilter: (Int) -> Unit) {
    Text("Satışlar", style = T.title)
    // Cancelled sales are left out of the count. For example, 10 sales with 2 cancelled shows "8
    // satış".
    Text("${s.sales.count { !it.cancelled }} satış", Modifier.padding(bottom = 12.dp), style = T.small)
    SearchBox(query, onQuery, "No, müşteri, telefon, ürün, seri no")
    Row(Modifier.padding(vertical = 10.dp), Arrangement.spacedBy(8.dp)) {
        // A chip's list position is the filter value that Sales checks, so the order here must
        // match its when branches.
        listOf("Tümü", "Teslim bekleyen", "İptal").forEachIndexed { i, t -> Chip(t, filter == i) { onFilter(i) } }
    }
}

/**
 * An empty sales store gets a prompt to create the first sale; otherwise the message says nothing
 * matches the current search or filter.
 */
@Composable
private fun EmptySales(s: AppState) =
    Empty(if (s.sales.isEmpty()) "Henüz satış yok. Yeni satış düğmesiyle başla." else "Bu aramaya uyan satış yok.")
