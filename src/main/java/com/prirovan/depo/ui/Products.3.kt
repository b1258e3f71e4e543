/*
 * Renders one stock movement as a tappable card row and builds a starting sale line for a product.
 * MoveRow gets a sign and colour from which of from and to is set, then shows kind, route, time,
 * note and serials. newItem reads depot and shop stock from the app state to choose the sale
 * line's location.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Move
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.SaleItem
import com.prirovan.depo.data.kindName
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.product
import com.prirovan.depo.data.showDateTime
import com.prirovan.depo.data.stock

@Composable
fun MoveRow(vm: Vm, m: Move, showProduct: Boolean = false) {
    // Incoming moves get "+", outgoing "−", transfers between locations no sign
    val dir = if (m.to != null && m.from == null) "+" else if (m.from != null && m.to == null) "−" else ""
    val color = when (dir) { "+" -> C.green; "−" -> C.red; else -> C.teal }
    // Tapping works only when the move has a saleId, and it opens that sale's screen.
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp))
        .background(C.card).clickable(enabled = m.saleId != null) { m.saleId?.let { vm.go(Scr.Sale(it)) } }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Shows "?" when no product matches the move's pid.
            if (showProduct) Text(product(vm.s, m.pid)?.title ?: "?", maxLines = 1, style = T.bodyB)
            // Both ends set gives "A → B", otherwise only the non-null end is named.
            val route = if (m.from != null && m.to != null) "${locName(m.from)} → ${locName(m.to)}" else locName(m.to ?: m.from)
            Text("${kindName(m.kind)} · $route", style = if (showProduct) T.small else T.bodyB)
            // Blank parts are dropped so no stray " · " separator appears.
            Text(listOf(showDateTime(m.ts), m.note).filter { it.isNotBlank() }.joinToString(" · "),
                overflow = TextOverflow.Ellipsis, maxLines = 2, style = T.small)
            if (m.serials.isNotEmpty()) Text("Seri: " + m.serials.joinToString(", "), maxLines = 2, style = T.small)
        }
        // For example, an incoming move of 5 shows green "+5" and a transfer shows teal "5".
        Text("$dir${m.qty}", style = T.num.copy(color = color, fontSize = 18.sp))
    }
}

// Sells from the shop only when the depot has none but the shop does
fun newItem(s: AppState, p: Product): SaleItem {
    // For example, depot 0 and shop 3 gives "dukkan", while depot 0 and shop 0 stays "depo".
    val onShop = stock(s, p.id, "dukkan"); val onDepo = stock(s, p.id, "depo")
    // Quantity starts at 1, and the code falls back to the model when blank.
    return SaleItem(p.id, p.code.ifBlank { p.model }, p.full, 1, p.sell, p.vat,
        loc = if (onDepo <= 0 && onShop > 0) "dukkan" else "depo", buy = p.buy)
}
