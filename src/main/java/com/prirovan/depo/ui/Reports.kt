/*
 * Builds a reports screen for a chosen period and exports stock as CSV. Reports recomputes every
 * figure from the view model's state on each recomposition: revenue, VAT, cost, units, returns,
 * and the top-product, payment and category rankings all come from the period's non-cancelled
 * sales, while stock value comes from all products. The only remembered state is the period choice
 * and the stock totals. The figures go to ReportsItemContent, and its save launcher writes
 * stockCsv output to a document the user picks.
 */
package com.prirovan.depo.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.line
import com.prirovan.depo.data.money
import com.prirovan.depo.data.product
import com.prirovan.depo.data.startOf
import com.prirovan.depo.data.stockAll
import com.prirovan.depo.data.totals
import com.prirovan.depo.data.tl0

@Composable
fun Reports(vm: Vm) {
    val s = vm.s
    // The period starts at 2, and startOf turns it into the timestamp that every period filter
    // below compares against.
    val per = remember { mutableIntStateOf(2) }
    val from = startOf(per.intValue)
    // Cancelled sales and sales before the period start are left out of every sales-based figure
    // below.
    val sales = s.sales.filter { !it.cancelled && it.ts >= from }
    val tot = sales.map { it.totals() }
    val ciro = tot.sumOf { it.total }
    val kdv = tot.sumOf { it.vatSum }
    // The summed cost of the period's sales; gross profit is ciro less this.
    val maliyet = tot.sumOf { it.cost }
    val urun = sales.sumOf { it.items.sumOf { i -> i.qty } }
    // Returns are counted from stock moves, not from sales, by summing the quantity of moves whose
    // kind is "return".
    val iade = s.moves.filter { it.kind == "return" && it.ts >= from }.sumOf { it.qty }
    // When a product id no longer resolves, the title falls back to the first line's name. Rows
    // are ranked by net line value and capped at ten.
    val top = sales.flatMap { it.items }.groupBy { it.pid }.map { (pid, ls) ->
        Triple(s.product(pid)?.title ?: ls.first().name, ls.sumOf { it.qty }, ls.sumOf { it.line().net })
    }.sortedByDescending { it.third }.take(10)
    val odeme = sales.groupBy { it.pay }.map { (k, ls) -> k to ls.sumOf { it.totals().total } }
        .sortedByDescending { it.second }
    val kat = sales.flatMap { it.items }.groupBy { s.product(it.pid)?.cat ?: "Diğer" }
        .map { (k, ls) -> k to ls.sumOf { it.line().net } }.sortedByDescending { it.second }
    // Each pair holds shop and warehouse counts, as stockCsv shows. The totals are recomputed only
    // when s.moves changes.
    val stk = remember(s.moves) { s.stockAll() }
    // Negative counts are clamped per product, so a shop count of -3 adds nothing instead of
    // lowering the total.
    val stokAlim = s.products.sumOf { p -> (stk[p.id]?.first ?: 0).coerceAtLeast(0) * p.buy }
    val stokDepo = s.products.sumOf { p -> (stk[p.id]?.second ?: 0).coerceAtLeast(0) * p.buy }
    // Shop and warehouse are summed before clamping, so 5 and -2 give 3 units at the sell price.
    val stokSatis = s.products.sumOf { p ->
        ((stk[p.id]?.let { it.first + it.second } ?: 0)).coerceAtLeast(0) * p.sell
    }
    val ctx = LocalContext.current
    // The URI is null when the user cancels, so nothing is written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // A null stream fails the !! check, and runCatching turns that, like any write error, into
        // the failure toast.
        runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use {
                it.write(stockCsv(s).toByteArray(Charsets.UTF_8))
            }
            vm.toast = "Stok listesi kaydedildi"
        }.onFailure { vm.toast = "Kaydedilemedi" }
    }

    Column(Modifier.fillMaxSize()) {
        Top("Raporlar", vm)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                with(ReportsItemContent(per, ciro, maliyet, urun, iade, kdv, sales, odeme, kat, top, stokAlim, stokDepo, stokSatis, save)) {
                    invoke()
                }
            }
        }
    }
}

fun stockCsv(s: AppState): String {
    val stk = s.stockAll()
    // UTF-8 byte order mark
    val sb = StringBuilder("\uFEFF")
    sb.append("Kategori;Marka;Model;Renk;Kod;Barkod;Alış;Satış;KDV;Dükkan;Depo;Toplam\n")
    // Archived products are skipped, and the rest are ordered by category, then brand, then model.
    // A product with no stock entry gets 0 and 0.
    s.products.filter { !it.archived }.sortedWith(compareBy({ it.cat }, { it.brand }, { it.model })).forEach { p ->
        val (sh, wh) = stk[p.id] ?: Pair(0, 0)
        sb.append(listOf(
            p.cat, p.brand, p.model, p.color, p.code, p.barcode,
            money(p.buy), money(p.sell), p.vat.toString(), sh.toString(), wh.toString(), (sh + wh).toString()
        ).joinToString(";") { f ->
            if (";" in f || "\"" in f) "\"" + f.replace("\"", "\"\"") + "\"" else f
        }).append('\n')
    }
    return sb.toString()
}
