/*
 * Builds the home screen's top list item from an AppState, a Vm and totals that the caller has
 * already computed. The operator invoke runs with a LazyItemScope receiver. It draws a header with
 * the company title, today's date and the signed-in user. Below that come an admin-only prompt
 * when the title is blank, four action buttons, two sales cards and a deliveries heading. Every
 * tap is passed on to the Vm, either through vm.go, by setting vm.dlg, or through vm.openCode
 * after a scan.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddBox
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.money
import com.prirovan.depo.data.showDate
import com.prirovan.depo.net.Session
import com.prirovan.depo.net.roleName

/**
 * The class does no computing of its own. todaySum and monthSum are shown as given, and deliveries
 * is used only for its size.
 */
class HomeItemContent(
    private val state: AppState,
    private val vm: Vm,
    private val deliveries: List<Sale>,
    private val todaySum: Long,
    private val monthSum: Long
) {
    /**
     * Being a member extension, invoke needs both this instance and a LazyItemScope receiver.
     * Session.user is read directly each time it runs.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
                // başlık
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the text column take the leftover width, which keeps the
                    // icon buttons at the right edge.
                    Column(Modifier.weight(1f)) {
                        // A blank title falls back to "Depo". The same blank check decides whether
                        // the prompt below appears.
                        Text(state.company.title.ifBlank { "Depo" }, style = T.title,
                             maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                        // The suffix is added only when a user is signed in. substringBefore(' ')
                        // keeps the first word, so a name "A B" shows as "A". A name with no space
                        // is shown whole.
                        Text(showDate(System.currentTimeMillis()) +
                             (Session.user?.let { " · ${it.name.substringBefore(' ')} (${roleName(it.role)})" }.orEmpty()),
                             style = T.small)
                    }
                    // Comparing with true means a missing user counts as non-admin.
                    if (Session.user?.isAdmin == true) {
                        IconButton(onClick = { vm.go(Scr.Reports) }) { reportsIcon() }
                        IconButton(onClick = { vm.go(Scr.Settings) }) { settingsIcon() }
                    }
                    IconButton(onClick = { vm.go(Scr.Account) }) { accountIcon() }
                }

                UpdateBanner()

                // When the title is blank, only admins see the prompt. Tapping the card opens
                // Settings.
                if (state.company.title.isBlank()) {
                    // Ünvan girilmemiş: yalnızca yönetici ayarlarla doldurabilir
                    if (Session.user?.isAdmin == true)
                        CardBox(Modifier.padding(top = 12.dp), onClick = { vm.go(Scr.Settings) }) {
                            val msg = buildAnnotatedString {
                                append("Üst bilgi tanımlı değil. ")
                                // pushStyle and pop limit the teal bold style to the second
                                // sentence.
                                pushStyle(SpanStyle(color = C.teal, fontWeight = FontWeight.Bold))
                                append("Ayarlar'dan firma adınızı girin.")
                                pop()
                            }
                            Text(msg, style = T.body)
                        }
                }

                Spacer(Modifier.height(14.dp))

                // işlem butonları
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both primary buttons share the row equally and have a fixed 56dp height.
                    Btn("Yeni satış", Modifier.weight(1f).height(56.dp), Icons.Rounded.PointOfSale,
                        onClick = { vm.go(Scr.NewSale) })
                    Btn("Mal girişi", Modifier.weight(1f).height(56.dp), Icons.Rounded.AddBox,
                        variant = 1, onClick = { vm.go(Scr.QuickIn) })
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Btn("Transfer", Modifier.weight(1f), Icons.Rounded.SwapHoriz,
                        variant = 1, onClick = { vm.dlg = Dlg.Stock("transfer", null) })
                    // The context is read here in composable scope because onClick is not
                    // composable. It is captured for scan.
                    val ctx = LocalContext.current
                    Btn("Barkod ara", Modifier.weight(1f), Icons.Rounded.QrCodeScanner,
                        variant = 1, onClick = { scan(ctx) { vm.openCode(it) } })
                }

                Spacer(Modifier.height(14.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    CardBox(Modifier.weight(1f)) {
                        // money formats the Long total passed in by the caller.
                        Text(money(todaySum), style = T.totalSmall.copy(color = C.teal))
                        Text("Bugünkü satış", style = T.label)
                    }
                    CardBox(Modifier.weight(1f)) {
                        Text(money(monthSum), style = T.totalSmall.copy(color = C.teal))
                        Text("Bu ay aylık satış", style = T.label)
                    }
                }

                // Only the heading with its count is emitted here, for example "Teslim edilecek
                // (3)" for three deliveries.
                if (deliveries.isNotEmpty()) {
                    Section("Teslim edilecek (${deliveries.size})")
                }
    }
}
