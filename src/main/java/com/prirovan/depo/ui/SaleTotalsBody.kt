/*
 * Lists a sale's totals as key-value rows: the VAT base, one row per VAT rate in map order, the
 * discount if any, and the highlighted grand total with its amount spelled out by inWords.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Totals
import com.prirovan.depo.data.inWords
import com.prirovan.depo.data.tl

internal class SaleTotalsBody(private val totals: Totals) {

        @Composable
        fun ColumnScope.Content() {
            KV("KDV matrahı", tl(totals.base))
            totals.vat.forEach { (rate, amount) -> KV("KDV %$rate", tl(amount)) }
            if (totals.disc > 0) KV("İskonto", tl(totals.disc))
            KV("Toplam", tl(totals.total), C.teal, bold = true)
            Text("YALNIZ " + inWords(totals.total), Modifier.padding(top = 4.dp), style = T.small)
            if (totals.cost > 0) {
                // Profit is total minus cost, so a total of 1200 with cost 900 gives 300. It is
                // skipped when cost is not positive.
                val profit = totals.total - totals.cost
                KV("Kâr", tl(profit), C.green)
            }
        }
    }
