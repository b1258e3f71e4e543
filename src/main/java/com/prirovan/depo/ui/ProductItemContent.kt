/*
 * Lays out the body of one product's detail view inside a lazy list item. It shows the image, a
 * category and colour line, three stock cards, action buttons, product info and the start of the
 * movements section. The buttons do not change stock themselves. They set vm.dlg to a dialog for
 * this id, append a line to vm.draft and navigate, or save a barcode first.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddBox
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Move
import com.prirovan.depo.data.Product

/**
 * All values come from the constructor, so each recomposition of Content reads the same product
 * and counts. Content extends LazyItemScope and can only be called inside a lazy list item.
 */
internal class ProductItemContent(private val product: Product, private val moves: List<Move>, private val shop: Int, private val store: Int, private val vm: Vm, private val id: String, private val state: AppState) {
@Composable
fun LazyItemScope.Content() {
    ProductImage(product, 0.dp, 20.dp, Modifier.fillMaxWidth().height(200.dp))
    Spacer(Modifier.height(10.dp))
    // Blank parts are dropped before joining, so cat "Shoes" with a blank colour shows just
    // "Shoes", and both blank gives an empty line.
    Text(
        listOf(product.cat, product.color).filter { it.isNotBlank() }.joinToString(" · "),
        style = T.small
    )
    Row(
        modifier = Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row into thirds after the 10.dp gaps.
        CardBox(Modifier.weight(1f)) { ProductShopCard(shop) }
        CardBox(Modifier.weight(1f)) { ProductStoreCard(store) }
        CardBox(Modifier.weight(1f)) {
            ProductStockCard(shop, store, product)
        }
    }
    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The same Dlg.Stock dialog serves all three buttons, and only the mode string "in",
        // "transfer" or "fix" tells them apart.
        Btn("Giriş", Modifier.weight(1f), Icons.Rounded.AddBox, 1) { vm.dlg = Dlg.Stock("in", id) }
        Btn("Transfer", Modifier.weight(1f), Icons.Rounded.SwapHoriz, 1) {
            vm.dlg = Dlg.Stock("transfer", id)
        }
        Btn("Sayım", Modifier.weight(1f), Icons.Rounded.Checklist, 1) { vm.dlg = Dlg.Stock("fix", id) }
    }
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Btn("Satışa ekle", Modifier.weight(1f), Icons.Rounded.PointOfSale) {
            // Each press appends another line built by newItem, so pressing twice puts two lines
            // in the draft.
            vm.draft = vm.draft.copy(items = vm.draft.items + newItem(state, product))
            vm.go(Scr.NewSale)
        }
        // Weights 1 and 0.7 give this button about 41% of the row.
        Btn("Etiket", Modifier.weight(0.7f), Icons.Rounded.QrCode2, 1) {
            // A product without a barcode gets one before its labels are shown
            if (product.barcode.isBlank()) vm.saveProduct(product.copy(barcode = vm.newBarcode()))
            vm.dlg = Dlg.Labels(listOf(id))
        }
    }
    Section("Bilgiler")
    CardBox { ProductInfoCard(product) }
    Section("Hareketler")
    // The moves list is only checked for emptiness here.
    if (moves.isEmpty()) {
        Empty("Henüz hareket yok.")
    }
}
}
