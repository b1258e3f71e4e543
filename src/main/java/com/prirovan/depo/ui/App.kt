/*
 * Draws the app's whole Compose UI from one shared Vm. App reads the current screen from vm.scr
 * and renders it, adds a bottom tab bar only on the four main tabs, then layers any open sheet
 * from vm.dlg and the PortalHost above it. Back presses call vm.back() while there is history or
 * the screen is not Home, and a message in vm.toast is shown and then cleared. Home derives its
 * summary from vm.s: due and upcoming deliveries, revenue totals and low-stock products.
 * DeliveryRow draws one sale card for those lists.
 */
package com.prirovan.depo.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.showDay
import com.prirovan.depo.data.stockAll
import com.prirovan.depo.data.startOf
import com.prirovan.depo.data.today
import com.prirovan.depo.data.totals
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.Session

/** Tek ekran modelli: bir yığın; geri tuşu üst ekrana döner, en üste dönünce kapanır. */
@Composable
fun App() {
    // viewModel() returns the same Vm across recompositions for this owner, and every screen below
    // gets this one instance, so they all read and change the same state.
    val vm: Vm = viewModel()
    val ctx = LocalContext.current

    val mainTabs = listOf(Scr.Home, Scr.Products, Scr.Sales, Scr.Customers)
    // Disabled only when the stack holds one entry and the screen is Home, so the system's default
    // back handling takes over there.
    BackHandler(enabled = vm.stack.size > 1 || vm.scr != Scr.Home) { vm.back() }

    // Keyed on the message, so each new non-null text restarts the effect; resetting it to null
    // lets the same text fire again when it is set later.
    LaunchedEffect(vm.toast) {
        vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.toast = null }
    }
    // Once at start, so a signed-in user also learns of a newer version; a failed read changes nothing.
    LaunchedEffect(Unit) { try { seen(Api.status()) } catch (e: ApiException) { } }

    // Children of this Box are stacked in order, so the sheets and PortalHost drawn after the
    // Column sit on top of the screen.
    Box(Modifier.fillMaxSize()) {
        // Sistem çubukları (durum çubuğu + gezinme çubuğu) içerikten ayrılır.
        val sysBars = WindowInsets.safeDrawing.union(WindowInsets.navigationBars)

        // The insets padding comes after the background, so the background colour still fills
        // behind the system bars while the content stays inside them.
        Column(Modifier.fillMaxSize().background(C.bg).windowInsetsPadding(sysBars)) {
            // weight(1f) gives the screen all the height left over after the tab bar, or the full
            // height when no bar is shown.
            Box(Modifier.weight(1f)) {
                // Binding the value to s gives smart-cast access to the id carried by the Product,
                // Sale and Customer screens.
                when (val s = vm.scr) {
                    Scr.Home -> Home(vm)
                    Scr.Products -> Products(vm)
                    Scr.Sales -> Sales(vm)
                    Scr.Customers -> Customers(vm)
                    is Scr.Product -> ProductScreen(vm, s.id)
                    is Scr.Sale -> SaleScreen(vm, s.id)
                    is Scr.Customer -> CustomerScreen(vm, s.id)
                    Scr.NewSale -> NewSale(vm)
                    Scr.Reports -> Reports(vm)
                    Scr.Settings -> Settings(vm)
                    Scr.QuickIn -> QuickIn(vm)
                    Scr.Account -> AccountScreen(vm)
                    Scr.Users -> {
                        // sadece admin; değilse geri dön
                        val isAdm = Session.user?.isAdmin == true
                        // A non-admin sees nothing here; the effect runs once on entering
                        // composition and pops the screen off again.
                        if (isAdm) UsersScreen(vm) else LaunchedEffect(Unit) { vm.back() }
                    }
                    Scr.Audit -> {
                        val isAdm = Session.user?.isAdmin == true
                        if (isAdm) AuditScreen(vm) else LaunchedEffect(Unit) { vm.back() }
                    }
                    Scr.ChangePw -> ChangePwScreen(vm)
                }
            }
            // Detail and secondary screens get no tab bar, so they fill the whole height.
            if (vm.scr in mainTabs) {
                Row(
                    Modifier.fillMaxWidth().background(C.card).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Tab(Icons.Rounded.Home, "Özet", vm.scr == Scr.Home) { vm.tab(Scr.Home) }
                    Tab(Icons.Rounded.Inventory2, "Ürünler", vm.scr == Scr.Products) { vm.tab(Scr.Products) }
                    Tab(Icons.AutoMirrored.Rounded.ReceiptLong, "Satışlar", vm.scr == Scr.Sales) { vm.tab(Scr.Sales) }
                    Tab(Icons.Rounded.People, "Müşteriler", vm.scr == Scr.Customers) { vm.tab(Scr.Customers) }
                }
            }
        }

        // Each sheet gets a dismiss callback that sets vm.dlg to null, which removes it on the
        // next recomposition.
        when (val d = vm.dlg) {
            is Dlg.EditProduct -> ProductSheet(vm, d.id, d.barcode, d.quick) { vm.dlg = null }
            is Dlg.EditCustomer -> CustomerSheet(vm, d.id) { vm.dlg = null }
            is Dlg.Stock -> StockSheet(vm, d.kind, d.pid) { vm.dlg = null }
            is Dlg.Labels -> LabelSheet(vm, d.pids) { vm.dlg = null }
            null -> {}
        }
        // Placed last so whatever it hosts draws above both the screen and any open sheet.
        PortalHost()
    }
}

@Composable
private fun RowScope.Tab(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    // weight(1f) splits the row equally among the four tabs; clip comes before clickable so the
    // touch ripple follows the rounded shape.
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // RoundedCornerShape(50) is 50 percent of the size, giving a pill-shaped highlight behind
        // the icon of the selected tab.
        Box(
            Modifier.clip(RoundedCornerShape(50))
                .background(if (on) C.tealSoft else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            Icon(icon, label, modifier = Modifier.size(22.dp), tint = if (on) C.teal else C.mute)
        }
        Text(label, style = T.small.copy(color = if (on) C.teal else C.mute, fontSize = 12.sp))
    }
}

@Composable
fun Home(vm: Vm) {
    // Each value in live is a pair whose first and second parts are shown as "Eksiğim" and
    // "Depoda"; the low-stock check uses their sum.
    val s = vm.s
    // stok özeti yalnız hareketler değişince yeniden hesaplanır
    val live = remember(s.moves) { s.stockAll() }
    // teslim günü gelmiş, teslim edilmemiş geçerli (iptal edilmemiş) satışlar, en erkeni üstte
    val pending = s.sales.filter { !it.cancelled && !it.delivered && it.delivery != null && it.delivery <= today() }
        .sortedBy { it.delivery }
    // Unlike pending, this keeps only dates strictly after today, earliest first, and at most five
    // of them.
    val upcoming = s.sales.filter { !it.cancelled && !it.delivered && it.delivery != null && it.delivery > today() }
        .sortedBy { it.delivery }.take(5)
    // Cancelled sales are left out; each remaining sale adds its totals().total if its ts is at or
    // after startOf(0), and monthRev does the same from startOf(2).
    val todayRev = s.sales.filter { !it.cancelled && it.ts >= startOf(0) }.sumOf { it.totals().total }
    val monthRev = s.sales.filter { !it.cancelled && it.ts >= startOf(2) }.sumOf { it.totals().total }
    // A product with no entry in live counts as 0 to 0; one with first 2 and second 3 against min
    // 5 sums to 5, and 5 <= 5, so it is listed.
    val low = s.products.filter { !it.archived }
        .map { it to (live[it.id] ?: 0 to 0) }
        .filter { (it.second.first + it.second.second) <= it.first.min }
        .sortedBy { it.second.first + it.second.second }
    // Keys carry the prefixes "d", "u" and "l" so sale ids and product ids stay unique across the
    // one LazyColumn.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item { with(HomeItemContent(s, vm, pending, todayRev, monthRev)) { invoke() } }
        items(pending, key = { "d" + it.id }) { DeliveryRow(vm, it, late = true) }
        if (upcoming.isNotEmpty()) {
            item { SecTitle("Yaklaşan teslimatlar") }
            items(upcoming, key = { "u" + it.id }) { DeliveryRow(vm, it, late = false) }
        }
        item { SecTitle("Stok uyarıları") }
        // Otherwise the 30 lowest are shown, since low is sorted by ascending total.
        if (low.isEmpty()) item { Empty("Stok uyarısı yok") }
        items(low.take(30), key = { "l" + it.first.id }) { (p, st) ->
            CardBox(
                Modifier.padding(bottom = 8.dp),
                { vm.go(Scr.Product(p.id)) }, 14.dp
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.title, style = T.bodyB, maxLines = 1)
                        Text("Eksiğim: ${st.first}  Depoda: ${st.second}", style = T.small)
                    }
                    Text("DÜŞÜK", style = T.small.copy(color = C.red))
                }
            }
        }
    }
}

/** Teslimat satırı: müşteri, ürünler, adres ve teslim günü. */
@Composable
private fun DeliveryRow(vm: Vm, s: Sale, late: Boolean) {
    // Tapping the card opens that sale's detail screen.
    CardBox(Modifier.padding(bottom = 8.dp), { vm.go(Scr.Sale(s.id)) }, 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.cust.name.ifBlank { "Müşteri" }, maxLines = 1, style = T.bodyB)
                Text(s.items.joinToString(", ") { it.name }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.small)
                Text(
                    listOf(s.cust.address, s.cust.district).filter { it.isNotBlank() }.joinToString(", ").ifBlank { "Adres yok" },
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.small
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // Both callers pass only sales already filtered on delivery != null, so the
                // non-null assertion holds; the date is red for due sales and teal for upcoming
                // ones.
                Text(showDay(s.delivery!!), style = T.bodyB.copy(color = if (late) C.red else C.teal))
                if (s.install) Text("Kurulum", style = T.small.copy(color = C.amber))
            }
        }
    }
}
