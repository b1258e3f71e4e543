/*
 * Renders the input rows of a new-sale form inside a lazy list item. Products are added through a
 * picker flag or a barcode scan, followed by payment, delivery, install and note inputs. Every
 * input except the barcode result sends its change through upd as a function of the current draft.
 * The shown selections come from the draft parameter, so a change appears only once the caller's
 * state recomposes this content.
 */
package com.prirovan.depo.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.SaleItem
import com.prirovan.depo.data.tl
import com.prirovan.depo.data.totals

// upd replaces the sale draft with the result of the given change
@Composable
private fun LazyItemScope.NewSaleItemContent(
    vm: Vm,
    draft: Draft,
    context: Context,
    pick: MutableState<Boolean>,
    upd: ((Draft) -> Draft) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only sets the shared pick flag to true; nothing here clears it again.
        Btn("Ürün seç", Modifier.weight(1f), Icons.Rounded.Add, 1) { pick.value = true }
        Btn("Barkod", Modifier.weight(1f), Icons.Rounded.QrCodeScanner, 1) {
            // The scan callback runs later, so it reads vm.draft at that moment rather than the
            // draft captured when this content was composed.
            scan(context) { code ->
                val p = vm.findCode(code)
                if (p == null) {
                    vm.toast = "Bu barkodla ürün yok"
                } else {
                    // Appends a fresh item on every scan, so scanning the same code twice gives
                    // two separate line items; this path assigns vm.draft directly instead of
                    // going through upd.
                    vm.draft = vm.draft.copy(items = vm.draft.items + newItem(vm.s, p))
                }
            }
        }
    }

    Section("Ödeme ve teslimat")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        NewSalePayChipsLambda(draft, vm)(this)
    }

    Spacer(Modifier.height(12.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        NewSaleDeliveryChipsLambda(draft, vm, context)(this)
    }

    // Tapping anywhere on the row flips install from its current draft value, while the switch
    // passes the new value it reports, so both paths reach the same state.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clickable { upd { it.copy(install = !it.install) } }
    ) {
        Text("Kurulum yapılacak", Modifier.weight(1f), style = T.body)
        Switch(
            checked = draft.install,
            onCheckedChange = { v -> upd { it.copy(install = v) } },
            colors = SwitchDefaults.colors(checkedTrackColor = C.teal)
        )
    }

    Spacer(Modifier.height(8.dp))
    // Each edit replaces the whole note string through upd.
    Field(
        value = draft.note,
        onValue = { v -> upd { it.copy(note = v) } },
        label = "Not (faturada görünür)",
        lines = 2
    )
    Spacer(Modifier.height(12.dp))
}

/** Taslağı değiştirir: vm.draft = f(vm.draft). */
fun newSaleUpd(vm: Vm, f: (Draft) -> Draft) { vm.draft = f(vm.draft) }

/** Taslaktaki i. satırı değiştirir. */
fun newSaleItem(vm: Vm, i: Int, f: (SaleItem) -> SaleItem) =
    newSaleUpd(vm) { d -> d.copy(items = d.items.mapIndexed { j, x -> if (j == i) f(x) else x }) }

/** Yeni satış: müşteri, ürün satırları, ödeme ve teslimat, toplamlar; kaydedilince satışın ekranı açılır. */
@Composable
fun NewSale(vm: Vm) {
    val context = LocalContext.current
    val draft = vm.draft
    // A customer already in the draft (a customer's "Satış yap", or one picked) shows in the form.
    val custOpen = remember { mutableStateOf(draft.cust.name.isNotBlank()) }
    val custPick = remember { mutableStateOf(false) }
    val pick = remember { mutableStateOf(false) }
    val t = Sale("", "", "", 0, draft.cust, draft.items).totals()
    Column(Modifier.fillMaxSize().imePadding()) {
        Top("Yeni satış", vm)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp)) {
            item(content = NewSaleItem(draft, vm, custOpen, vm.s, custPick).invoke)
            items(draft.items.size) { i -> NewSaleItemLambda(draft, vm.s, vm)(this, i) }
            item { NewSaleItemContent(vm, draft, context, pick) { f -> newSaleUpd(vm, f) } }
            if (draft.items.isNotEmpty()) item { CardBox { with(SaleTotalsBody(t)) { Content() } } }
        }
        Row(Modifier.fillMaxWidth().background(C.card).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${draft.items.sumOf { it.qty }} ürün", style = T.small)
                Text(tl(t.total), style = T.num)
            }
            Btn("Satışı kaydet", icon = Icons.Rounded.Check, enabled = draft.items.isNotEmpty()) {
                val id = vm.commitSale(vm.draft)
                vm.toast = "Satış kaydedildi"
                vm.back(); vm.go(Scr.Sale(id))
            }
        }
    }
    if (pick.value) ProductPicker(vm, onPick = { list ->
        newSaleUpd(vm) { d -> d.copy(items = d.items + list.map { newItem(vm.s, it) }) }
        pick.value = false
    }, onClose = { pick.value = false })
    if (custPick.value) CustomerPicker(vm, onPick = { c ->
        newSaleUpd(vm) { d -> d.copy(cust = c) }
        custOpen.value = true; custPick.value = false
    }, onClose = { custPick.value = false })
}
