/*
 * Composes one entry of a lazy list of a sale's items. It looks up the item by position and asks
 * vm for how many units of that product were returned on this sale. It then hands both to
 * SaleItemCardBody inside a padded card, passing returnedState through unchanged.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Sale

internal class SaleItemRow(
    private val sale: Sale,
    private val vm: Vm,
    private val returnedState: MutableState<Int?>,
) {

        @Composable
        fun LazyItemScope.Content(index: Int) {
            // The index must be within sale.items, or the lookup throws.
            val item = sale.items[index]
            val returned = vm.returned(sale.id, item.pid)
            CardBox(Modifier.padding(bottom = 8.dp), padding = 14.dp) {
                SaleItemCardBody(
                    sale = sale,
                    returned = returned,
                    item = item,
                    index = index,
                    returnedState = returnedState
                ).apply { Content() }
            }
        }
    }
