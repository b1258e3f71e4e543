/*
 * Shows a sale's customer in a column: a name heading, the non-blank contact lines, then dial and
 * map buttons that start activities through the held Context.
 */
package com.prirovan.depo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Sale

// Content of a sale's CardBox: customer name, contact lines, and call / map buttons
class SaleCardContent(
    private val sale: Sale,
    private val context: Context
) {
    @Composable
    fun ColumnScope.invoke() {
        // A blank name falls back to a fixed heading rather than an empty one.
        Text(if (sale.cust.name.isBlank()) "Nihai tüketici" else sale.cust.name, style = T.h)
        // Blank parts are dropped, so district "Merkez" and city "Ankara" with no street give
        // "Merkez, Ankara"; the map query reuses this string.
        val address = listOf(sale.cust.address, sale.cust.district, sale.cust.city).filter { it.isNotBlank() }.joinToString(", ")
        listOf(
            sale.cust.phone,
            address,
            if (sale.cust.taxNo.isBlank()) "" else (if (sale.cust.taxNo.length == 10) "VKN " else "TCKN ")+sale.cust.taxNo
        ).filter { it.isNotBlank() }.forEach { line -> Text(line, style = T.small) }
        // The whole row depends on a phone, so the map button never shows without one.
        if (sale.cust.phone.isNotBlank()) Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Btn("Ara", Modifier.weight(1f), Icons.Rounded.Call, 1, onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+sale.cust.phone))) })
            // Needs the street part, yet the query sends the full joined address, URL-encoded.
            if (sale.cust.address.isNotBlank()) Btn("Harita", Modifier.weight(1f), Icons.Rounded.Map, 1, onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+Uri.encode(address)))) })
        }
    }
}
