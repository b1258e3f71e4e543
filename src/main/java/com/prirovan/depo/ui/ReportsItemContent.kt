/*
 * Renders a sales report as items in a lazy list, using figures that are computed elsewhere and
 * passed in whole. The only state it changes is the shared period index, which the period chips
 * set. Every other value is read-only here, so what a period covers depends on whoever builds the
 * figures. Totals and margin come first, then unit counts and the average basket. Next come the
 * breakdowns by payment, category and top sellers, each shown only when its list is non-empty.
 * Last are stock value and a CSV export that hands a file name to the launcher supplied by the
 * caller.
 */
package com.prirovan.depo.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TableView
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.today
import com.prirovan.depo.data.tl
import kotlin.math.roundToInt

/**
 * Money values are Long and go through tl for display, while units and returns are plain counts.
 * Each entry in top holds a product's name, quantity and revenue, in that order.
 */
internal class ReportsItemContent(
    private val period: MutableIntState,
    private val ciro: Long,
    private val cost: Long,
    private val units: Int,
    private val returns: Int,
    private val vat: Long,
    private val sales: List<Sale>,
    private val byPay: List<Pair<String, Long>>,
    private val byCat: List<Pair<String, Long>>,
    private val top: List<Triple<String, Int, Long>>,
    private val valShop: Long,
    private val valStore: Long,
    private val valSell: Long,
    private val csv: ManagedActivityResultLauncher<String, Uri?>,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it runs inside a lazy list item,
     * where the instance is called like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The list index is the stored period value: 0 is today and 3 is this year. A chip
            // shows as selected when its index equals period.value, and tapping it writes that
            // index back.
            listOf("Bugün", "Bu hafta", "Bu ay", "Bu yıl").forEachIndexed { i, s ->
                Chip(s, period.value == i, onClick = { period.value = i })
            }
        }
        Spacer(Modifier.height(12.dp))
        // Ciro
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CardBox(Modifier.weight(1f)) {
                Text("CİRO", style = T.small)
                Text(tl(ciro), style = T.num)
                Text("tahsil edilen tutar", style = T.small)
            }
            // Gross profit is ciro minus cost and may be negative. The margin is profit over ciro,
            // rounded: ciro 2000 with cost 1500 gives 25. When ciro is zero or negative the line
            // is blank, which also avoids dividing by zero.
            CardBox(Modifier.weight(1f)) {
                Text("BRÜT KÂR", style = T.small)
                Text(tl(ciro - cost), style = T.num, color = C.green)
                Text(
                    if (ciro > 0) "%${(100.0 * (ciro - cost) / ciro).roundToInt()} kâr oranı" else "",
                    style = T.small,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        CardBox {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("Satış adedi", style = T.small)
                    Text(units.toString(), style = T.title)
                }
                Column(Modifier.weight(1f)) {
                    Text("İade", style = T.small)
                    Text(returns.toString(), style = T.body)
                }
                Column(Modifier.weight(1f)) {
                    Text("Hesaplanan KDV", style = T.small)
                    Text(tl(vat), style = T.body)
                }
                Column(Modifier.weight(1f)) {
                    Text("Ort. sepet", style = T.small)
                    // Each sale is one basket. Division is on Long, so it truncates:
                    // ciro 1000 over 3 baskets shows 333. With no sales the average is 0 rather
                    // than a division by zero.
                    val baskets = sales.map { it.id }.toSet().size
                    // The count is of distinct sale ids, so several Sale rows that share an id
                    // make up a single basket.
                    Text(
                        tl(if (baskets > 0) ciro / baskets else 0L),
                        style = T.body
                    )
                }
            }
        }
        Text(
            "Kâr, ürünlerin satış anındaki alış fiyatına göre hesaplanır. Alış fiyatı girilmemiş ürünler kârı yüksek gösterir.",
            Modifier.padding(top = 6.dp),
            style = T.small
        )
        if (byPay.isNotEmpty()) {
            Section("Ödeme türüne göre")
            CardBox {
                byPay.forEach { (p, amt) ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(p, style = T.body, modifier = Modifier.weight(1f))
                        Text(tl(amt), style = T.bodyB)
                        // Each share is rounded on its own, so the shares need not add up to 100:
                        // three methods of 1000 out of a ciro of 3000 each show 33. When ciro is
                        // zero, every share shows 0.
                        Text(
                            " %${if (ciro > 0) (100.0 * amt / ciro).roundToInt() else 0}",
                            style = T.small
                        )
                    }
                }
            }
        }
        if (byCat.isNotEmpty()) {
            Section("Kategoriye göre")
            CardBox {
                byCat.forEach { (c, amt) ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(c, style = T.body, modifier = Modifier.weight(1f))
                        Text(tl(amt), style = T.bodyB)
                    }
                }
            }
        }
        if (top.isNotEmpty()) {
            Section("En çok satanlar")
            CardBox {
                // The name is held to one ellipsized line in the weighted column, so the quantity
                // and revenue text stays fully visible.
                top.forEach { (n, q, r) ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            n,
                            style = T.body,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis
                        )
                        Text("$q adet • ${tl(r)}", style = T.bodyB)
                    }
                }
            }
        }
        // This section is labelled as today's stock and is not affected by the period choice. Its
        // three values are shown exactly as given.
        Section("Eldeki mal (bugün)")
        CardBox {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("Maliyet", style = T.small)
                    Text(tl(valShop), style = T.bodyB)
                }
                Column(Modifier.weight(1f)) {
                    Text("Depoda", style = T.small)
                    Text(tl(valStore), style = T.body)
                }
                Column(Modifier.weight(1f)) {
                    Text("Satış değeri", style = T.small)
                    Text(tl(valSell), style = T.body)
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Btn(
            "Stok listesini Excel'e aktar (CSV)",
            Modifier.fillMaxWidth(),
            Icons.Rounded.TableView,
            variant = 1
        ) {
            // The string passed to launch is the launcher's input, a name made of stok- followed
            // by today(). What happens with the returned Uri is up to the callback the launcher
            // was registered with.
            csv.launch("stok-${today()}.csv")
        }
    }
}
