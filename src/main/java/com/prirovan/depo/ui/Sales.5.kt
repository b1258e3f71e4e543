package com.prirovan.depo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stockAll
import com.prirovan.depo.data.tl

@Composable fun ProductPicker(
    vm: Vm,
    onPick: (List<Product>) -> Unit,
    onClose: () -> Unit,
) {
    var productSearch by remember { mutableStateOf("") }

    // Stock totals are recomputed only when vm.s.moves changes; other recompositions reuse the
    // cached map.
    val stockMap = remember(vm.s.moves) { stockAll(vm.s) }
    // Holds product ids in picking order and survives recomposition; each add path checks
    // membership or the current selection first, so an id appears at most once.
    val selected = remember { mutableStateListOf<String>() }
    Sheet(
        title = "Ürün seç",
        onClose = onClose,
        bottom = {
            Btn(
                if (selected.isEmpty()) "Ürünlere dokunarak seç"
                else "${selected.size} ürünü ekle",
                Modifier.weight(1f),
                Icons.Rounded.Check,
                enabled = selected.isNotEmpty(),
            ) {
                // Ids that no longer resolve to a product are dropped rather than passed to
                // onPick.
                onPick(selected.mapNotNull { product(vm.s, it) })
            }
        },
    ) {
        // A scanned code that matches a product selects it once; an unknown code goes into the
        // search box instead.
        SearchBox(
            productSearch,
            { productSearch = it },
            "Marka, model, kod",
            onCode = { code ->
                val p = vm.findCode(code)
                if (p != null) { if (p.id !in selected) selected.add(p.id) }
                else productSearch = code
            },
        )
        if (selected.isNotEmpty()) {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${selected.size} seçili",
                    style = T.bodyB.copy(color = C.teal),
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { selected.clear() }) { Text("Temizle", style = T.small) }
            }
        }
        Spacer(Modifier.height(8.dp))
        val filtered = vm.s.products
            .filter { !it.archived }
            .filter {
                // A blank search lists every non-archived product.
                productSearch.isBlank() || matches(
                    productSearch, it.brand, it.model, it.code, it.barcode, it.cat, it.color,
                )
            }
            .sortedWith(compareBy({ it.cat }, { it.brand }))
            .take(120)
        filtered.forEach { p ->
            val s = stockMap[p.id] ?: (0 to 0)
            val isSel = p.id in selected
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSel) C.tealSoft else C.card)
                    .clickable { if (isSel) selected.remove(p.id) else selected.add(p.id) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = isSel,
                    onCheckedChange = { if (it) selected.add(p.id) else selected.remove(p.id) },
                    colors = CheckboxDefaults.colors(checkedColor = C.teal),
                )
                ProductImage(p, 44.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.title, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${p.cat} · ${tl(p.sell)}", style = T.small)
                }
                StockBadge(s.first, s.second, p.min)
            }
        }
        // Shown only when there are no products at all, not when the filter leaves nothing or
        // every product is archived.
        if (vm.s.products.isEmpty()) Empty("Henüz ürün yok.")
    }
}
