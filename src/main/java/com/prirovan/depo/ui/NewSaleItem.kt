/*
 * Renders the customer part of the new-sale list inside a lazy list item. When the `custOpen` flag
 * (owned by the caller) is false, it shows two buttons. One raises `custPick`; the other opens the
 * form and starts a blank customer. When the flag is true, it shows editable customer fields, a
 * save-to-list toggle and a cancel button. Every change to the sale goes through `newSaleUpd(vm)`
 * as a copy of the draft, while the fields read back from `draft`.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Customer
import com.prirovan.depo.data.newId

/** Customer section of the new-sale list: pick or enter a customer, then the products header. */
internal class NewSaleItem(
    private val draft: Draft,
    private val vm: Vm,
    private val custOpen: MutableState<Boolean>,
    private val state: AppState,
    private val custPick: MutableState<Boolean>
) {
    val invoke: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Müşteri", modifier = Modifier.padding(bottom = 8.dp), style = T.h)
        if (!custOpen.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This `remember` has no keys because the lambda only sets `custPick`, a
                // constructor field. Nothing in this item reads that flag afterwards.
                Btn("Kayıtlı müşteri", Modifier.weight(1f), Icons.Rounded.PersonSearch, 1, state.customers.isNotEmpty(), remember {
                    {
                        custPick.value = true
                    }
                })
                Btn("Yeni müşteri", Modifier.weight(1f), Icons.Rounded.PersonAdd, 1, onClick = remember(vm) {
                    {
                        custOpen.value = true
                        // Replaces any earlier draft customer with a fresh one that has a new id
                        // and an empty second field, so the opened form starts blank.
                        newSaleUpd(vm) { d -> d.copy(cust = Customer(newId(), "")) }
                    }
                })
            }
        }
        else {
            // Reads the customer from the draft on each recomposition, so the fields always show
            // what `newSaleUpd` last stored.
            val cust: Customer = draft.cust
            // Each edit copies the changed customer back into the draft through newSaleUpd.
            CustomerFields(cust, remember(vm) {
                { c: Customer ->
                    newSaleUpd(vm) { d -> d.copy(cust = c) }
                }
            }, true)
        }
        if (custOpen.value) {
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(vm) {
                {
                    // Toggles from the draft value `d` passed to the update, not from the captured
                    // `draft`. Two quick taps therefore flip the flag twice.
                    newSaleUpd(vm) { d -> d.copy(saveCustomer = !d.saveCustomer) }
                }
            }), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The checkbox stores the explicit value `v`, while the row click toggles.
                Checkbox(checked = draft.saveCustomer, onCheckedChange = remember(vm) {
                    { v: Boolean ->
                        newSaleUpd(vm) { d -> d.copy(saveCustomer = v) }
                    }
                }, colors = CheckboxDefaults.colors(checkedColor = C.teal))
                Text("Müşteriler listesine kaydet", modifier = Modifier.weight(1f), style = T.body)
                TextButton(onClick = remember(vm) {
                    {
                        // Closes the form and resets the customer the same way the new-customer
                        // button does, discarding entered fields. `saveCustomer` keeps its value.
                        custOpen.value = false
                        newSaleUpd(vm) { d -> d.copy(cust = Customer(newId(), "")) }
                    }
                }) {
                    Text("Vazgeç")
                }
            }
        }
        if (!custOpen.value) {
            // This hint appears only while the form is closed.
            Text("Müşteri seçmezsen \"Nihai tüketici\" olarak kesilir.", modifier = Modifier.padding(top = 6.dp), style = T.small)
        }
        Section("Ürünler")
    }
}
