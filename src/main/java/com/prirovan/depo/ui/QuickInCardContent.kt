/*
 * Renders one quick-entry card row: an optional product image, the title with a stock preview for
 * the chosen location, and minus, text-field and plus controls for the quantity n. Every control
 * calls vm.quickAdd with an offset from n rather than an absolute value, so n stays owned by the
 * caller and the field's local text is re-seeded whenever n changes.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.stock

/** Hızlı giriş kartının içeriği: ürün bilgisi, stok önizlemesi ve miktar ayarı. */
@Composable
fun ColumnScope.QuickInCardContent(
  product: Product?,
  vm: Vm,
  pid: String,
  n: Int,
  state: AppState
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    product?.let {
      ProductImage(it, 44.dp)
      Spacer(Modifier.width(10.dp))
    }
    Column(Modifier.weight(1f)) {
      Text(product?.title ?: "?", style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Reads the stock twice, the current amount at vm.quickLoc and then that amount plus n; with
      // 5 in stock and n = 3 the line ends "5 → 8".
      Text(
        "${locName(vm.quickLoc)}'da şu an ${state.stock(pid, vm.quickLoc)} → ${state.stock(pid, vm.quickLoc) + n}",
        style = T.small
      )
    }
    IconButton({ vm.quickAdd(pid, -1) }) { Icon(Icons.Rounded.Remove, null) }
    // Keyed on n, so a plus or minus press that changes n upstream discards whatever was typed and
    // shows the new number.
    var text by remember(n) { mutableStateOf(n.toString()) }
    Box(
      Modifier.width(52.dp).clip(RoundedCornerShape(10.dp)).background(C.bg).padding(vertical = 8.dp),
      contentAlignment = Alignment.Center
    ) {
      BasicTextField(text, { t ->
        text = t
        // sayı dışı karakterleri silerken/yapıştırırken dizgenin sayısal olmayan kısmını ayıkla
        val v = t.filter { it.isDigit() }.toIntOrNull()
        // Only positive values are sent, as the offset v - n: with n = 3 and input 12 the call is
        // quickAdd(pid, 9). Empty, zero or too-long input (toIntOrNull gives null) leaves n
        // unchanged while the raw text stays visible.
        if (v != null && v > 0) vm.quickAdd(pid, v - n)
      }, textStyle = T.h.copy(textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true)
    }
    IconButton({ vm.quickAdd(pid, 1) }) { Icon(Icons.Rounded.Add, null) }
  }
}
