/*
 * Draws the line-item card at index i of the sale draft. It looks up the item's product and the
 * stock at the item's location in AppState, then hands these, with i and vm, to SaleItemCard
 * inside a padded CardBox.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stock

internal class NewSaleItemLambda(
    private val draft: Draft,
    private val state: AppState,
    private val vm: Vm
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int
    ) {
        // Throws if i is outside draft.items, so callers must pass a valid index.
        val it = draft.items[i]
        val p = state.product(it.pid)
        val have = state.stock(it.pid, it.loc)
        CardBox(
            modifier = Modifier.padding(bottom = 10.dp),
            padding = 14.dp,
            content = { SaleItemCard(it, p, i, vm, have) }
        )
    }
}
