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
            context.scan { code ->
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
        // One chip per enum entry in declaration order; a chip shows as selected when its entry
        // equals draft.paymentType.
        SaleField.Payment.entries.forEach { paymentType ->
            Chip(
                text = paymentType.value,
                selected = draft.paymentType == paymentType,
                onClick = { upd { it.copy(paymentType = paymentType) } }
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SaleField.Delivery.entries.forEach { deliveryType ->
            Chip(
                text = deliveryType.value,
                selected = draft.deliveryOption == deliveryType,
                onClick = { upd { it.copy(deliveryOption = deliveryType) } }
            )
        }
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
