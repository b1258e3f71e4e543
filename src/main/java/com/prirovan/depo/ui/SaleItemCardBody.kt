/*
 * Draws the body of one sale line card, with the item's description lines on the left, its net
 * line amount on the right and a return button below. Every value comes in through the
 * constructor. The button only writes this item's index into the shared returnedState, which the
 * caller reads to learn which line to process.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.SaleItem
import com.prirovan.depo.data.line
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.tl

internal class SaleItemCardBody(
    private val sale: Sale,
    private val returned: Int,
    private val item: SaleItem,
    private val index: Int,
    private val returnedState: MutableState<Int?>,
) {

        @Composable
        fun ColumnScope.Content() {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = T.bodyB)
                    Text(
                        "${item.qty} adet × ${tl(item.price)}" +
                            (if (item.disc > 0) " · %${item.disc.toInt()} iskonto" else "") +
                            " · ${locName(item.loc)}",
                        style = T.small
                    )
                    // The serial line appears only when the item has at least one serial number.
                    if (item.serials.isNotEmpty())
                        Text("Seri: ${item.serials.joinToString(", ")}", style = T.small)
                    // The returned count is shown only once something has come back for this
                    // product.
                    if (returned > 0)
                        Text("$returned adet iade alındı", style = T.small.copy(color = C.amber))
                }
                Text(tl(item.line().net), style = T.bodyB)
            }
            // The button shows only while the sale is not cancelled and some units remain
            // unreturned. With qty 3, returned 2 shows it, and returned 3 hides it.
            if (!sale.cancelled && returned < item.qty) {
                TextButton(
                    onClick = remember(index) {
                        { returnedState.value = index }
                    },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("İade al", color = C.red) }
            }
        }
    }
