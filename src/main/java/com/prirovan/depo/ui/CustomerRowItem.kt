/*
 * Renders one customer as a lazy-list item: a card shows only the non-blank contact, address and
 * tax fields, then comes a row of actions, then a header over the customer's purchases. The dial
 * button appears only when a phone number exists, and the sale button fills the shared draft and
 * then switches screens.
 */
package com.prirovan.depo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Customer
import com.prirovan.depo.data.Sale

class CustomerRowItem(
    private val sales: List<Sale>,
    private val customer: Customer,
    private val context: Context,
    private val vm: Vm,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardBox {
            if (customer.phone.isNotBlank()) KV("Telefon", customer.phone)
            // Blank parts are dropped before joining, so address "", district "Merkez", city
            // "Konya" gives "Merkez, Konya"; if all are blank the result is "" and no line is
            // shown.
            val adr = listOf(customer.address, customer.district, customer.city)
                .filter { it.isNotBlank() }.joinToString(", ")
            if (adr.isNotBlank()) Text(adr, style = T.body, modifier = Modifier.padding(vertical = 4.dp))
            // A 10-character tax number is labelled VKN; any other length, such as 11, is labelled
            // TCKN.
            if (customer.taxNo.isNotBlank()) KV(if (customer.taxNo.length == 10) "VKN" else "TCKN", customer.taxNo)
            if (customer.taxOffice.isNotBlank()) KV("Vergi dairesi", customer.taxOffice)
            if (customer.email.isNotBlank()) KV("E-posta", customer.email)
            if (customer.note.isNotBlank()) Text(customer.note, style = T.small, modifier = Modifier.padding(top = 6.dp))
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (customer.phone.isNotBlank())
                Btn("Ara", Modifier.weight(1f), Icons.Rounded.Call, 1) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:" + customer.phone)
                        )
                    )
                }
            Btn("Satış yap", Modifier.weight(1f), Icons.Rounded.PointOfSale) {
                // The draft is replaced before go() runs, so it already holds this customer when
                // the screen changes.
                vm.draft = vm.draft.copy(customer, true)
                vm.go(Scr.NewSale)
            }
        }
        // Cancelled sales are left out of this count, but the empty check below tests the full
        // list.
        Section("Aldıkları (${sales.count { !it.cancelled }})")
        if (sales.isEmpty()) Empty("Henüz satış yok.")
    }
}
