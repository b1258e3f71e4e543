package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.showDateTime
import com.prirovan.depo.data.showDay
import com.prirovan.depo.data.totals
import com.prirovan.depo.data.tl0

// One sale card: customer, items, date and number on the left; total and status on the right.
@Composable
fun SaleRow(vm: Vm, x: Sale) {
    CardBox(Modifier.padding(bottom = 8.dp), onClick = { vm.openSale(x.id) }, 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(x.cust.name.ifBlank { "Nihai tüketici" }, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A quantity prefix appears only above 1, so items with qty 2 and 1 read "2× A,
                // B".
                Text(x.items.joinToString(", ") { (if (it.qty > 1) "${it.qty}× " else "") + it.name }, style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(showDateTime(x.ts) + " · ${x.no}", style = T.small.copy(fontSize = 11.sp))
            }
            Column(horizontalAlignment = Alignment.End) {
                // Cancelled sales still show their total, muted.
                Text(tl0(x.totals().total), style = T.bodyB.copy(color = if (x.cancelled) C.mute else C.ink))
                // Order matters: a cancelled sale shows only its cancel label, even if it has a
                // delivery date or was delivered.
                when {
                    x.cancelled -> Text("İPTAL", style = T.small.copy(color = C.red))
                    // A delivery date shows only while the sale is undelivered; once delivered,
                    // the next branch applies. With neither, the payment text shows.
                    x.delivery != null && !x.delivered -> Text("Teslim: ${showDay(x.delivery)}", style = T.small.copy(color = C.amber))
                    x.delivered -> Text("Teslim edildi", style = T.small.copy(color = C.green))
                    else -> Text(x.pay, style = T.small)
                }
            }
        }
    }
}
