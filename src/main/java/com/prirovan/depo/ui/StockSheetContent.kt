package com.prirovan.depo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.stock

/**
 * Must be called inside a Column; the title and stock line stack there, with counts read
 * separately for "dukkan" and "depo".
 */
@Composable
internal fun ColumnScope.StockSheetContent(
    product: Product,
    state: AppState,
    pid: String?,
) {
    Text(
        product.title, style = T.bodyB
    )
    // The "change" hint is shown only when no product was given up front
    Text(
        "Dükkân " + state.stock(product.id, "dukkan") + " · Depo " + state.stock(product.id, "depo") + (if (pid == null) "  ·  değiştir" else ""),
        style = T.small
    )
}
