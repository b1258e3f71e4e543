/*
 * Builds the Compose content for a product list and for a single product's detail screen. The list
 * content adds a header item, then an empty-state item when the list is empty, then one keyed row
 * per product. The detail screen looks up the product, reads its stock at two locations and its
 * moves (newest first), then fills a LazyColumn with a header, one row per move and a footer.
 * Small helpers read and write the state holders for the query, category, filter and a boolean
 * flag.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Move
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stock

private fun productsQueryValue(q: MutableState<String>): String = q.value

private fun productsSetQuery(q: MutableState<String>, s: String) {
    q.value = s
}

private fun productsCategoryValue(cat: MutableState<String>): String = cat.value

private fun productsSetCategory(cat: MutableState<String>, s: String) {
    cat.value = s
}

private fun productsFilterValue(filter: MutableIntState): Int = filter.intValue

private fun productsSetFilter(filter: MutableIntState, i: Int) {
    filter.intValue = i
}

/**
 * Takes the LazyListScope as a plain argument, so it must be called from inside a LazyColumn
 * content lambda. Product ids must be unique within list, because LazyColumn throws when two items
 * share a key.
 */
private fun productsListContent(
    list: List<Product>,
    s: AppState,
    q: MutableState<String>,
    vm: Vm,
    filter: MutableIntState,
    cat: MutableState<String>,
    cats: List<String>,
    stock: Map<Pair<String, String>, Int>,
    scope: LazyListScope,
) {
    // The header is always the first item, even when list is empty, so the filter and category
    // controls stay on screen.
    scope.item { productsHeader(s, q, vm, filter, cat, cats) }
    if (list.isEmpty()) {
        scope.item { productsEmptyState(s) }
    }
    scope.items(list.size, key = { list[it].id }) { i ->
        val p = list[i]
        productRow(p, stock, vm)
    }
}

// --- detail ---------------------------------------------------------------

@Composable
fun ProductScreen(vm: Vm, id: String) {
    val s = vm.s
    val p = product(s, id)
    // With no matching product, the screen navigates back and returns before drawing anything.
    if (p == null) {
        vm.back()
        return
    }
    val shop = stock(s, id, "dukkan")
    val store = stock(s, id, "depo")
    // Keeps only this product's moves, newest timestamp first. Moves with equal timestamps keep
    // their stored order, because sortedByDescending is stable.
    val moves = s.moves.filter { it.pid == id }.sortedByDescending { it.ts }
    val fix = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        Top(p.title, vm) {
            IconButton(onClick = { vm.dlg = Dlg.EditProduct(id) }) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // Passes the LazyColumn receiver on, so the helper adds its items to this list.
            productScreenLazyContent(moves, p, shop, store, vm, id, s, this)
        }
    }
}

private fun productScreenFix(fix: MutableState<Boolean>): Boolean = fix.value

private fun productScreenSetFix(fix: MutableState<Boolean>, z: Boolean) {
    fix.value = z
}

private fun productScreenLazyContent(
    moves: List<Move>,
    p: Product,
    shop: Int,
    store: Int,
    vm: Vm,
    id: String,
    s: AppState,
    scope: LazyListScope,
) {
    scope.item { productHeader(p, moves, shop, store, vm, id, s) }
    // Keys come from move ids, so each move's row keeps its state when new moves are added above
    // it.
    scope.items(moves.size, key = { moves[it].id }) { i ->
        val m = moves[i]
        productMoveRow(m, vm)
    }
    // The footer is added after every move row and still appears when there are no moves.
    scope.item { productFooter(p, vm, id) }
}
