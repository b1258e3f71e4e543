package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.locName

/** Satış kaleminden iade alma: adet, konulacak yer ve sebep seçimi. */
@Composable
private fun ReturnDialog(vm: Vm, x: Sale, i: Int, onClose: () -> Unit) {
    val it = x.items[i]
    // Units still returnable: sold quantity minus what is already returned for this product in
    // this sale.
    val maxQ = it.qty - vm.returned(x.id, it.pid)
    // The buttons keep the count at least 1, and the plus button stops at maxQ.
    var q by remember { mutableIntStateOf(1) }
    var to by remember { mutableStateOf("depo") }
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton({
                // The return is recorded before the toast and close, so the dialog only disappears
                // after the call.
                vm.returnItem(x.id, i, q, to, note)
                vm.setToast("İade alındı")
                onClose()
            }) { Text("İADE AL") }
        },
        dismissButton = { TextButton(onClose) { Text("İptal") } },
        title = { Text("İade Al") },
        text = {
            Column(Modifier, Arrangement.Top, Alignment.Start) {
                Text(it.name, style = T.bodyB)
                Row(Modifier.padding(vertical = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
                    IconButton({ if (q > 1) q-- }) { Text("−") }
                    Text("$q adet", style = T.h)
                    IconButton({ if (q < maxQ) q++ }) { Text("+") }
                }
                Text("Nereye konacak?", style = T.small)
                Row(Modifier.padding(vertical = 8.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
                    // Inside this lambda, `it` is the location key from LOCS, not the sale item.
                    // The chip is selected when it equals `to`.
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
