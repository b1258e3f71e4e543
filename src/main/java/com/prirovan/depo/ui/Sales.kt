package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun Sales(vm: Vm) {
    val s = vm.s
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // Results are listed newest first by ts.
    val list = s.sales
        .filter { sale ->
            val fp = when (filter) {
                // Filter 1 keeps sales that have a delivery set but are neither delivered nor
                // cancelled. Any filter value other than 1 or 2 shows every sale.
                1 -> !sale.cancelled && !sale.delivered && sale.delivery != null
                2 -> sale.cancelled
                else -> true
            }
            // The text search only runs for sales that pass the status filter
            val matches =
                fp && (query.isBlank() || matches(query, arrayOf(sale.no, sale.cust.name, sale.cust.phone, sale.items.joinToString(" ") { it.name + " " + it.serials.joinToString(" ") })))
            matches
        }
        .sortedByDescending { it.ts }

    Box(Modifier.fillMaxSize()) {
        // The 90dp bottom padding lets the last row scroll clear of the floating button.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 90.dp),
        ) {
            item {
                SalesHeader(s, query, { query = it }, filter, { filter = it })
            }
            // The header stays above the empty state, so the search and filter can still be
            // cleared.
            if (list.isEmpty()) {
                item { EmptySales(s) }
            }
            // Each sale id must be unique; LazyColumn rejects duplicate keys, and the key keeps a
            // row's state attached to the same sale when the list reorders.
            items(list, key = { it.id }) { sale ->
                SaleRow(sale, vm)
            }
        }
        ExtendedFloatingActionButton(
            text = { Text("Nueva venta") },
            icon = { Icon(Icons.Default.Add, null) },
            onClick = { vm.go(Scr.NewSale) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            shape = RoundedCornerShape(18.dp),
            containerColor = C.teal,
            contentColor = Color.White
        )
    }
}
