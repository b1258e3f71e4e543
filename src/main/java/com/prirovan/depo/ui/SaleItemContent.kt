/*
 * Builds the detail view of one sale as two composable extensions on LazyItemScope, reading
 * everything from constructor fields. Content draws the cancellation notice, the sale card and the
 * invoice PDF, share and XML actions, and ends by emitting the products section header. invoke
 * draws the totals card, the sale information and the delivery and cancel actions. Writes go only
 * through vm calls, vm.toast and cancelState.
 */
package com.prirovan.depo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.Invoice
import com.prirovan.depo.data.Sale
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.runtime.MutableState
import com.prirovan.depo.data.Totals
import com.prirovan.depo.data.showDateTime
import com.prirovan.depo.data.showDay

/**
 * Renders one sale's detail inside lazy list items: the head (Content) and the foot (invoke); id is what vm receives
 * for delivery changes.
 */
internal class SaleItemContent(
    private val sale: Sale,
    private val context: Context,
    private val vm: Vm,
    private val id: String,
    private val totals: Totals,
    private val cancelState: MutableState<Boolean>
) {

    /**
     * Modifier.weight in the buttons below resolves because they sit inside Row's scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        // A cancelled sale still shows its card and actions; only this notice is added on top.
        if (sale.cancelled) {
            Text(
                "Bu satış iptal edildi, mallar stoğa geri döndü.",
                Modifier.padding(bottom = 10.dp),
                style = T.bodyB.copy(color = C.red),
            )
        }
        // A new SaleCardContent is built from sale on every recomposition, so the card always
        // reflects the current sale value.
        CardBox { with(SaleCardContent(sale, context)) { invoke() } }

        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Btn("Fatura", Modifier.weight(1f), Icons.Rounded.PictureAsPdf) {
                // The PDF is generated again on each press; when saleScreenPdf returns null the
                // press does nothing visible.
                saleScreenPdf(context, vm, sale)?.let {
                    openFile(
                        context, it, "application/pdf"
                    )
                }
            }
            Btn("Paylaş", Modifier.weight(1f), Icons.Rounded.Share, 1) {
                // Uses the same PDF generation as the invoice button but hands the file to share
                // instead of opening it.
                saleScreenPdf(context, vm, sale)?.let {
                    share(
                        context, it, "application/pdf"
                    )
                }
            }
            Btn("XML", Modifier.weight(.8f), Icons.Rounded.Code, 1) {
                // runCatching turns any exception from building the XML into a toast message
                // instead of letting it escape the click handler.
                runCatching { Invoice.xml(context, vm.s.company, sale) }
                    .onSuccess { share(context, it, "application/xml") }
                    .onFailure { vm.toast = "XML oluşturulamadı" }
            }
        }

        Section("Ürünler")
    }

    @Composable
    operator fun LazyItemScope.invoke() {
            // Toplamlar
            CardBox(Modifier.padding(top = 4.dp)) { with(SaleTotalsBody(totals)) { Content() } }

            // Satis bilgisi
            Section(title = "Satış bilgisi")
            CardBox {
                KV("Tarih", showDateTime(sale.ts))
                KV("Ödeme", sale.pay)
                // A null delivery shows the hand-over label here and also hides the delivery
                // buttons further down.
                KV("Teslimat", sale.delivery?.let { showDay(it) } ?: "Elden teslim")
                if (sale.install) KV("Kurulum", "Yapılacak")
                if (sale.note.isNotBlank()) Text(sale.note, style = T.body, modifier = Modifier.padding(top = 6.dp))
            }

            // Teslim edildi
            if (!sale.cancelled && sale.delivery != null) {
                Spacer(Modifier.height(10.dp))
                // Both branches pass id to vm.setDelivered, so the button toggles the flag; only
                // marking as delivered also sets a toast.
                if (sale.delivered) Btn("Teslim edilmedi olarak işaretle", Modifier.fillMaxWidth(), Icons.Rounded.Undo, variant = 1) { vm.setDelivered(id, false) }
                else Btn("Teslim edildi", Modifier.fillMaxWidth(), Icons.Rounded.LocalShipping) { vm.setDelivered(id, true); vm.toast = "Teslim edildi" }
            }
            if (!sale.cancelled) {
                Spacer(Modifier.height(24.dp))
                // This handler only sets cancelState to true and makes no vm call; a cancelled
                // sale never reaches this branch.
                Btn("Satışı iptal et", Modifier.fillMaxWidth(), icon = Icons.Rounded.Cancel, variant = 2) { cancelState.value = true }
            }
    }
}
