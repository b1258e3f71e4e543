/*
 * Builds the customer screens in Compose: a searchable list sorted by name with each customer's
 * total from non-cancelled sales, a detail screen with that customer's sales and a guarded delete,
 * a shared field form, an add/edit sheet and a quick picker sheet. Navigation and dialogs go
 * through Vm. List cards call vm.go, the add button and edit icon set vm.dlg to Dlg.EditCustomer,
 * and saving and deleting call vm.saveCustomer and vm.deleteCustomer. Customer and sale data are
 * read from vm.s on each recomposition. The only local state is the search text, the
 * delete-confirm flag and the sheet's draft customer.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Customer
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.totals
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.tl0

// === MÜŞTERİLER ===

@Composable
fun Customers(vm: Vm) {
    val s = vm.s
    var q by rememberSaveable { mutableStateOf("") }
    val sales = s.sales

    // Recomputed only when the sales list changes. Totals are grouped by customer id as Longs, so
    // sales of 100 and 250 plus a cancelled 40 give 350. A customer with no non-cancelled sale
    // gets no entry.
    val spent = remember(sales) {
        sales.filter { !it.cancelled }.groupBy { it.cust.id }.mapValues { (_, v) ->
            var t = 0L
            for (sale in v) {
                t += sale.totals().total
            }
            t
        }
    }

    // A blank query keeps everyone; otherwise matches checks name, phone, address, district, city
    // and tax number. Sorting compares the norm form of each name, not the raw text.
    val list = s.customers
        .filter { q.isBlank() || matches(q, it.name, it.phone, it.address, it.district, it.city, it.taxNo) }
        .sortedWith { a, b -> compareValues(norm(a.name), norm(b.name)) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 90.dp),
        ) {
            item { CustomersSearchHeader(s, q) { q = it } }
        // The header item stays in place, so the empty message appears under the search box rather
        // than replacing it.
        if (list.isEmpty()) item { EmptyCustomersMessage(s) }
        // Keying rows by customer id keeps each row's identity stable while filtering and sorting
        // reorder the list.
        items(list, key = { it.id }) { c -> CustomerListItem(c, vm, spent) }
        }
        FloatingActionButton(
            onClick = { vm.dlg = Dlg.EditCustomer(null) },
            containerColor = C.teal, contentColor = Color.White,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) { CustomersFabContent() }
    }
}

@Composable
fun CustomerScreen(vm: Vm, id: String) {
    // If the id no longer exists, for example right after a delete, it navigates back and returns
    // before composing anything.
    val cu = vm.s.customers.firstOrNull { it.id == id } ?: run { vm.back(); return }
    val c = LocalContext.current
    val sales = vm.s.sales
        .filter { it.cust.id == id }
        .sortedWith { a, b -> compareValues(b.ts, a.ts) }
    // The MutableState object itself is passed to DeleteButtonItem, while del reads and writes the
    // same value here.
    val delState = remember { mutableStateOf(false) }
    var del by delState

    Column(Modifier.fillMaxSize()) {
        Top(cu.name, vm, actions = {
            IconButton({ vm.dlg = Dlg.EditCustomer(id) }) {
                CustomerEditContent()
            }
        })

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // CustomerRowItem and DeleteButtonItem return a lambda that is invoked with the lazy
            // item scope.
            item { CustomerRowItem(sales, cu, c, vm)(this) }
            items(sales, key = { it.id }) { sale -> SaleRow(vm, sale) }
            item { DeleteButtonItem(delState)(this) }
        }
    }
    // Confirming deletes first and then navigates back. Dismissing only clears the flag.
    if (del) Confirm("Müşteri silinsin mi?", "Geçmiş satışlar ve faturalar silinmez, sadece müşteri listeden kalkar.", "Sil", {
        vm.deleteCustomer(id); vm.back()
    }) { del = false }
}

/** Müşteri alanları — tam form veya compact ile kısaltılmış form için ortak parça. */
@Composable
fun CustomerFields(cu: Customer, onChange: (Customer) -> Unit, compact: Boolean = false) {
    Field(cu.name, { onChange(cu.copy(name = it)) }, "Ad soyad / firma unvanı")
    Field(cu.phone, { onChange(cu.copy(phone = it)) }, "Telefon", phone = true)
    Field(cu.address, { onChange(cu.copy(address = it)) }, "Adres", lines = 2)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Field(cu.district, { onChange(cu.copy(district = it)) }, "İlçe", Modifier.weight(1f))
        Field(cu.city, { onChange(cu.copy(city = it)) }, "İl", Modifier.weight(1f))
    }
    // Only digits are kept, capped at 11, so "123 456-78901 2" becomes "12345678901".
    Field(cu.taxNo, { onChange(cu.copy(taxNo = it.filter(Char::isDigit).take(11))) }, "TCKN (11 hane) ya da VKN (10 hane)", digits = true)
    // In compact mode the tax office field appears only when the tax number has exactly 10 digits.
    // The full form always shows it.
    if (cu.taxNo.length == 10 || !compact) Field(cu.taxOffice, { onChange(cu.copy(taxOffice = it)) }, "Vergi dairesi")
    if (!compact) {
        Field(cu.email, { onChange(cu.copy(email = it)) }, "E-posta", capitalize = false)
        Field(cu.note, { onChange(cu.copy(note = it)) }, "Not", lines = 2)
    }
}

/** Yeni müşteri veya mevcut müşteri düzenleme sheet'i. */
@Composable
fun CustomerSheet(vm: Vm, id: String?, onClose: () -> Unit) {
    // The draft is built once, with no key. An id that is not found falls back to a fresh customer
    // with a new id and an empty name.
    var cu by remember { mutableStateOf(id?.let { i -> vm.s.customers.firstOrNull { it.id == i } } ?: Customer(newId(), "")) }
    Sheet(if (id == null) "Yeni müşteri" else "Müşteriyi düzenle", onClose, {
        // Saving stays disabled until the name has non-blank text. The name is trimmed before
        // vm.saveCustomer, and the sheet closes after the toast is set.
        Btn("Kaydet", Modifier.weight(1f), icon = Icons.Rounded.Check, enabled = cu.name.isNotBlank()) {
            vm.saveCustomer(cu.copy(name = cu.name.trim())); vm.toast = "Kaydedildi"; onClose()
        }
    }) { CustomerFields(cu, { cu = it }) }
}

/** Hızlı müşteri seçici. */
@Composable
fun CustomerPicker(vm: Vm, onPick: (Customer) -> Unit, onClose: () -> Unit) {
    var q by remember { mutableStateOf("") }
    Sheet("Müşteri seç", onClose) {
        SearchBox(q, { q = it }, "Ad, telefon")
        Spacer(Modifier.height(8.dp))
        // Searches name, phone and district only, sorts by normalized name and shows at most 80
        // customers.
        vm.s.customers.filter { q.isBlank() || matches(q, it.name, it.phone, it.district) }
            .sortedBy { norm(it.name) }.take(80).forEach { c ->
                Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(12.dp)).background(C.card).clickable { onPick(c) }.padding(12.dp)) {
                    Text(c.name, style = T.bodyB)
                    // Blank parts are dropped before joining, so a customer with only a city shows
                    // just the city, with no separators.
                    Text(listOf(c.phone, c.district, c.city).filter { it.isNotBlank() }.joinToString(" · "), style = T.small)
                }
            }
    }
}

/** Liste başlığı ve arama. */
@Composable
private fun CustomersSearchHeader(s: AppState, q: String, onQ: (String) -> Unit) {
    Text("Müşteriler", style = T.title)
    // The count is of all customers, not only the ones matching the search.
    Text("${s.customers.size} müşteri", Modifier.padding(bottom = 12.dp), style = T.small)
    SearchBox(q, onQ, "Ad, telefon, adres, vergi no")
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun EmptyCustomersMessage(s: AppState) =
    Empty(if (s.customers.isEmpty()) "Henüz müşteri yok. Satışta kaydedilenler burada görünür." else "Bu aramaya uyan müşteri yok.")

/** Bir müşteri satırı: ad, telefon ve ilçe; sağda toplam alışverişi (iptaller hariç). */
@Composable
private fun CustomerListItem(c: Customer, vm: Vm, spent: Map<String, Long>) {
    // Tapping the card opens Scr.Customer with this id, and CustomerScreen looks the customer up
    // again by that id.
    CardBox(Modifier.padding(bottom = 8.dp), { vm.go(Scr.Customer(c.id)) }, 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.name, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOf(c.phone, c.district, c.city).filter { it.isNotBlank() }.joinToString(" · "), style = T.small, maxLines = 1)
            }
            // The amount appears only when spent has an entry, formatted by tl0.
            spent[c.id]?.let { Text(tl0(it), style = T.bodyB.copy(color = C.teal)) }
        }
    }
}

@Composable
private fun CustomersFabContent() = Icon(Icons.Rounded.PersonAdd, "Yeni müşteri")

@Composable
private fun CustomerEditContent() = Icon(Icons.Rounded.Edit, "Düzenle")
