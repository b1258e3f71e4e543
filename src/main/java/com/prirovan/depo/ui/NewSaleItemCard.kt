/*
 * Renders an editable card for one item of a sale being built; every edit goes through newSaleUpd
 * or newSaleItem as a copy-transform on the item at index i. Price, discount and serial text live
 * in remembered local state, so partly typed input stays visible while only parsed values reach
 * the item. A red warning appears when the stock `have` is below the quantity.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.SaleItem
import com.prirovan.depo.data.line
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.moneyInput
import com.prirovan.depo.data.parseMoney
import com.prirovan.depo.data.tl

/** One line of a new sale: quantity, location, price, discount and serial numbers. */
@Composable
internal fun SaleItemCard(
    it: SaleItem, p: Product?, i: Int, vm: Vm, have: Int
) {
    CardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it.name, Modifier.weight(1f), style = T.bodyB)
            // Deletes by dropping index i, so the remaining items keep their order.
            IconButton(onClick = { newSaleUpd(vm) { x -> x.copy(items = x.items.filterIndexed { ix, _ -> ix != i }) } }) { deleteIcon() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Quantity never drops below 1, and lowering it trims serials to the new count: with
            // qty 3 and three serials, the item becomes qty 2 and keeps the first two.
            IconButton(onClick = { if (it.qty > 1) newSaleItem(vm, i) { x -> x.copy(qty = x.qty - 1, serials = x.serials.take(x.qty - 1)) } }) { minusIcon() }
            Text("${it.qty}", Modifier.widthIn(min = 28.dp), style = T.h, textAlign = TextAlign.Center)
            IconButton(onClick = { newSaleItem(vm, i) { x -> x.copy(qty = x.qty + 1) } }) { plusIcon() }
            Spacer(Modifier.weight(1f))
            LOCS.forEach { loc ->
                Box(Modifier.padding(start = 6.dp)) {
                    Chip(locName(loc), it.loc == loc, onClick = { newSaleItem(vm, i) { x -> x.copy(loc = loc) } })
                }
            }
        }
        if (have < it.qty) Text("${locName(it.loc)}'da kayıtlı $have adet var.", style = T.small.copy(color = C.red), modifier = Modifier.padding(bottom = 6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Keyed on pid and index, so the text resets only when this slot holds another product
            // or moves, not on each price edit.
            var pr by remember(it.pid, i) { mutableStateOf(moneyInput(it.price)) }
            // A discount of 5.0 shows as "5", and zero shows an empty field.
            var dc by remember(it.pid, i) { mutableStateOf(if (it.disc > 0) it.disc.toString().removeSuffix(".0") else "") }
            // Text that does not parse stays in the field, while the item keeps its last valid
            // price.
            Field(pr, { pr = it; parseMoney(it)?.let { v -> newSaleItem(vm, i) { x -> x.copy(price = v) } } },
                label = "Birim fiyat (KDV dahil)", suffix = "TL", money = true, modifier = Modifier.weight(1.6f))
            // Accepts a comma as the decimal separator and clamps the value, so "150" stores
            // 100.0; invalid text stores 0.0.
            Field(dc, { dc = it; newSaleItem(vm, i) { x -> x.copy(disc = it.replace(',', '.').toDoubleOrNull()?.coerceIn(0.0, 100.0) ?: 0.0) } },
                label = "İskonto", suffix = "%", money = true, modifier = Modifier.weight(1f))
        }
        if (p?.serials == true) {
            // Keyed on qty as well, so a quantity change rebuilds the text from the item's
            // serials, one per line.
            val snState = remember(it.pid, i, it.qty) { mutableStateOf(it.serials.joinToString("\n")) }
            var sn by snState
            Field(
                sn, { t ->
                    sn = t; newSaleItem(vm, i) { x -> x.copy(serials = t.split(',', '\n').map { s -> s.trim() }.filter { s -> s.isNotEmpty() }) }
                }, label = "Seri no" + if (it.qty > 1) " (her satıra bir tane)" else "",
                lines = if (it.qty > 1) 2 else 1,
                supporting = { NewSaleScanLambda(snState, vm, i)() }
            )
        }
        Text("Satır toplamı: ${tl(it.line().net)}", style = T.bodyB.copy(color = C.teal))
    }
}
