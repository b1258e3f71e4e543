package com.prirovan.depo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirovan.depo.R
import com.prirovan.depo.data.Invoice
import com.prirovan.depo.data.Sale
import com.prirovan.depo.data.totals
import java.io.File

private fun saleRowClick(vm: Vm, x: Sale) { vm.go(Scr.Sale(x.id)) }

// ─────────────────────────────────────────────────────────────────────────────
// SATIŞ DETAYI + İADE
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun SaleScreen(vm: Vm, id: String) {
    // If no sale has this id, the screen navigates back and draws nothing, so a missing or removed
    // sale never reaches the code below.
    val x = vm.s.sales.firstOrNull { it.id == id } ?: run { vm.back(); return }
    val context = LocalContext.current
    // Satışın PDF faturasını üretir; hata olursa bildirim gösterip null döner
    fun pdf(): File? = runCatching { Invoice.pdf(context, vm.s.company, x) }
        .onFailure { vm.setToast("PDF oluşturulamadı: ${it.message}") }
        .getOrNull()
    val t = totals(x)
    var cancel by remember { mutableStateOf(false) }
    // Holds the index into x.items of the line being returned, and null while no return dialog is
    // open.
    var ret by remember { mutableStateOf<Int?>(null) }  // iade edilecek kalem
    Column(Modifier.fillMaxSize()) {
        Top(x.no, vm)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                // PDF indir
                TopBtn(PH.download, color = CAccent) {
                    // When PDF creation fails, pdf() has already shown a toast and returns null,
                    // so nothing is shared.
                    pdf()?.let { f -> vm.shareFile(f, "Satış-${x.no}.pdf", "application/pdf") }
                }
                Card {
                    InfoRow("Müşteri", x.cust.ifBlank { "Perakende" })
                    InfoRow("Tip", if (x.typ == "CASH") "Nakit" else "Borç (açık hesap)")
                    InfoRow("Tarih", dateTime(x.ts))
                    if (x.payment.amount.isNotBlank()) InfoRow("Ödeme", "${x.payment.amount.tr()} · ${if (x.payment.paid) "Ödendi" else "Ödenmedi"}")
                    if (x.vehicle.plate.isNotBlank()) InfoRow("Araç", "${x.vehicle.plate.dash()} · KM ${x.vehicle.km.ifBlank { "—" }}")
                }
                // The e-invoice card appears only when there is a status or an error to show.
                if (!x.einvoice.status.isNullOrBlank() || !x.einvoice.error.isNullOrBlank()) {
                    Card {
                        Lbl("E-FATURA")
                        InfoRow("Durum", x.einvoice.status ?: "—")
                        x.einvoice.error?.let { Text(it, color = CDanger, fontSize = 12.sp) }
                        // The reference code is shown only for pickup documents that have a
                        // non-blank code.
                        if (x.einvoice.isPickup && !x.einvoice.referenceCode.isNullOrBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text("Entegratör referans kodu (depoda bu belgeyle birlikte teslim et):",
                                color = CText, fontSize = 12.sp)
                            Text(x.einvoice.referenceCode, color = CAccent, fontWeight = FontWeight.ExtraBold,
                                fontSize = 18.sp,
                                modifier = Modifier.fillMaxWidth().background(CDark, RoundedCornerShape(10.dp)).padding(10.dp))
                        }
                    }
                }
            }
            items(x.items.size) { i ->
                val it = x.items[i]
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${it.name}${if (it.retIndex != null) " (İADE)" else ""}", color = CText, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Text("${it.qty} × ${it.price.tr()} · ${it.unit}", color = CMuted, fontSize = 11.sp)
                        }
                        // Return lines are shown in the danger colour.
                        Text(math(it.qty, it.price).tr(), color = if (it.retIndex != null) CDanger else CAccent,
                            fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                        // The return action appears only on sales that are not cancelled, and only
                        // on lines that are not return lines themselves (retIndex is null).
                        if (!x.cancelled && it.retIndex == null) IconTxt(PH.undo, CDanger) { ret = i }
                    }
                }
            }
            item {
                Totals { IL("Ara toplam", t.sub.tr()); IL("KDV", t.vat.tr()); IL("Toplam", t.grand.tr(), big = true)
                    // The return row is shown only when some value has actually been returned.
                    if (t.returnedVal > 0) IL("İade", "-${t.returnedVal.tr()}") }
                // On a cancelled sale every action is hidden: resend, paper invoice and cancel.
                if (!x.cancelled) {
                    val ep = x.einvoice.provider
                    // Sağlayıcı ayarlıysa bekleyen/hatalı e-fatura tekrar gönderilebilir
                    val canResend = ep.hasGibCreds || ep.hasMustPaCreds
                    // Resending is offered only when provider credentials exist and the status is
                    // exactly "bekliyor" or "hata".
                    if (canResend && (x.einvoice.status == "bekliyor" || x.einvoice.status == "hata"))
                        Btn("Faturadan gönder", kind = "danger") { vm.resendEDoc(id); vm.setToast("Tekrar gönderiliyor…") }
                    // Kağıt fatura: pickup belgesi yoksa ve sağlayıcı ayarlıysa ya da kağıt e-fatura açıksa
                    if (!x.einvoice.isPickup && (canResend || ep.paperEInvoice)) {
                        Spacer(Modifier.height(6.dp))
                        // The label and the toast text both depend on paperEInvoice, so these two
                        // must be kept in step.
                        Btn(if (ep.paperEInvoice) "Kağıt fatura gönder (alıcı e-belge alamıyor)" else "Kağıt fatura olarak oluştur", kind = "pill") {
                            vm.issuePaperEInvoice(id)
                            vm.setToast(if (ep.paperEInvoice) "Kağıt fatura oluşturuluyor…" else "Kağıt fatura gönderilmesi için talep verildi")
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Btn(stringResource(R.string.sale_cancel), kind = "pill") { cancel = true }
                }
            }
        }
    }
    // The dialog stays open while cancel is true, and onCancel clears it.
    if (cancel) Confirm("Satış iptal edilsin mi?",
        "Mallar satıldıkları yere (dükkân/depo) geri eklenir. Belge \"İPTAL\" olarak kalır. Fatura entegratörde kesildiyse orada da iptal etmen gerekir.",
        "İptal et", onConfirm = { vm.cancelSale(id); vm.setToast("Satış iptal edildi") }, onCancel = { cancel = false })
    // The dialog gets the item index, and closing it resets ret to null so that it disappears.
    ret?.let { i -> ReturnDialog(vm, x, i) { ret = null } }
}
