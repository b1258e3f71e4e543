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

internal class SaleItemContent(private val sale: Sale, private val context: Context, private val vm: Vm,) {

    @Composable
    fun LazyItemScope.Content() {
        // A cancelled sale still shows its card and all export buttons; only this notice marks it.
        if (sale.cancelled) {
            Text(
                "Bu satış iptal edildi, mallar stoğa geri döndü.",
                Modifier.padding(bottom = 10.dp),
                style = T.bodyB.copy(color = C.red),
            )
        }
        CardBox { SaleCardContent(sale, context) }

        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Btn("Fatura", Modifier.weight(1f), Icons.Rounded.PictureAsPdf) {
                // A null result from saleScreenPdf skips opening. The PDF is built on every tap,
                // and Share builds it again separately.
                saleScreenPdf(context, vm, sale)?.let {
                    openFile(
                        context, it, "application/pdf"
                    )
                }
            }
            Btn("Paylaş", Modifier.weight(1f), Icons.Rounded.Share, 1) {
                saleScreenPdf(context, vm, sale)?.let {
                    share(
                        context, it, "application/pdf"
                    )
                }
            }
            // Weights 1, 1 and 0.8 give this button 0.8 / 2.8, about 29% of the row.
            Btn("XML", Modifier.weight(.8f), Icons.Rounded.Code, 1) {
                // Any exception while building the XML is caught and shown as a toast, so a
                // failing sale cannot crash the list; nothing is shared then.
                runCatching { Invoice.xml(context, vm.s.company, sale) }
                    .onSuccess { share(context, it, "application/xml") }
                    .onFailure { vm.setToast("XML oluşturulamadı") }
            }
        }

        Section("Ürünler")
    }
}
