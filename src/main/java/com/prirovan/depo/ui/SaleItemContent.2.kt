package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.Totals
import com.prirovan.depo.data.showDateTime
import com.prirovan.depo.data.showDay

/**
 * Renders one sale's detail inside a lazy list item; id is what vm receives for delivery changes.
 */
internal class SaleItemContent(
    private val sale: Sale,
    private val vm: Vm,
    private val id: String,
    private val totals: Totals,
    private val cancelState: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // Toplamlar
            CardBox(Modifier.padding(top = 4.dp)) { SaleTotals(totals) }

            // Satis bilgisi
            Section(title = "Satış bilgisi")
            CardBox {
                KV("Tarih", showDateTime(sale.ts))
                KV("Ödeme", sale.pay)
                // A null delivery day is shown as hand delivery instead of a date.
                KV("Teslimat", sale.delivery?.let { showDay(it) } ?: "Elden teslim")
                if (sale.install) KV("Kurulum", "Yapılacak")
                if (sale.note.isNotBlank()) Text(sale.note, style = T.body, modifier = Modifier.padding(top = 6.dp))
            }

            // Teslim edildi
            if (!sale.cancelled && sale.delivery != null) {
                // The delivery toggle appears only for a sale that is not cancelled and has a
                // delivery day.
                Spacer(Modifier.height(10.dp))
                // Marking the sale undelivered shows no toast; only marking it delivered does.
                if (sale.delivered) Btn("Teslim edilmedi olarak işaretle", Modifier.fillMaxWidth(), Icons.Rounded.Undo, kind = 1) { vm.setDelivered(id, false) }
                else Btn("Teslim edildi", Modifier.fillMaxWidth(), Icons.Rounded.LocalShipping) { vm.setDelivered(id, true); vm.setToast("Teslim edildi") }
            }
            if (!sale.cancelled) {
                Spacer(Modifier.height(24.dp))
                // This only sets cancelState to true; no cancel happens here.
                Btn("Satışı iptal et", Modifier.fillMaxWidth(), icon = Icons.Rounded.Cancel, kind = 2) { cancelState.value = true }
            }
    }
}
