/*
 * Shows the product list screen. The search text, chosen category and filter mode are kept in
 * saveable state, and stock per product is derived from the moves. These narrow and sort the
 * product list. A floating button opens the product edit dialog through the view model.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.stockAll

@Composable
fun Products(vm: Vm) {
    val s = vm.s
    var q by rememberSaveable { mutableStateOf("") }
    var cat by rememberSaveable { mutableStateOf<String?>(null) }
    var filter by rememberSaveable { mutableIntStateOf(0) } // 0 activos, 1 bajo mínimo, 2 archivados
    // Recomputed only when s.moves changes; each entry's two numbers are summed to give a
    // product's stock.
    val stock = remember(s.moves) { stockAll(s) }
    // Category options come only from non-archived products, deduplicated and sorted.
    val cats = remember(s.products) {
        s.products.filter { !it.archived }.map { it.cat }.distinct().sorted()
    }
    val data = s.products.filter { p ->
        val modeOk = if (filter == 2) p.archived else !p.archived
        val catOk = cat == null || p.cat == cat
        val qOk = q.isBlank() || matches(q, p.brand, p.model, p.code, p.barcode, p.color, p.cat)
        val lowOk =
            if (filter == 1) (stock[p.id]?.let { it.first + it.second } ?: 0) <= p.min else true
        modeOk && catOk && qOk && lowOk
    }.sortedWith(compareBy({ it.cat }, { it.brand }, { it.model }))
    Box(Modifier.fillMaxSize()) {
        // The 90dp bottom padding leaves room under the last row for the floating button.
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(
                16.dp, 16.dp, 16.dp, 90.dp
            )
        ) {
        }
        FloatingActionButton(
            onClick = { vm.dlg = Dlg.EditProduct() },
            containerColor = C.teal, contentColor = Color.White,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) { Icon(Icons.Filled.Add, "Nuevo") }
    }
}
