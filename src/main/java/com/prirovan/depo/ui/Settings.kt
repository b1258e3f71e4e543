/*
 * Shows the settings screen and parses product lists from CSV files. Company and invoice fields
 * are edited in local copies (`co`, `next`) and reach the view model only through
 * `vm.saveCompany`. Backups are written as a JSON-encoded `AppState` through a create-document
 * launcher. Restoring a backup or importing a CSV first decodes the file into pending state
 * (`restore`, `imported`), which opens a `Confirm` dialog, and only the confirm callback calls
 * `vm.restore` or `vm.importProducts`. `parseCsv` picks the separator from the header, splits
 * quoted fields, maps columns by header prefix and turns each row into an `Imp` carrying a
 * `Product`, two stock counts and an optional image URL.
 */
package com.prirovan.depo.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Barcode
import com.prirovan.depo.data.Demo
import com.prirovan.depo.data.JSON
import com.prirovan.depo.data.Photos
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.parseMoney
import com.prirovan.depo.data.today

@Composable
fun Settings(vm: Vm) {
    val context = LocalContext.current
    // Local editable copy of the company; every field callback below changes only this copy until
    // "Kaydet" or a logo change passes it to `vm.saveCompany`. It is remembered without a key, so
    // it is not refreshed from `vm.s` on its own, which is why the restore confirmation sets it
    // again.
    var co by remember { mutableStateOf(vm.s.company) }
    // Kept as text so the field can be empty while typing; it becomes a number only for the
    // preview and on save, where blank falls back to 1.
    var next by remember { mutableStateOf(vm.s.company.next.toString()) }
    // A decoded backup waiting for the user's answer; while non-null, the confirmation dialog at
    // the bottom is shown.
    var restore by remember { mutableStateOf<AppState?>(null) }
    var imported by remember { mutableStateOf<List<Imp>?>(null) }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) runCatching {
            // The whole `vm.s` is serialized; a null stream fails the `!!`, and that or any write
            // error lands in `onFailure` and shows the failure toast.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(JSON.encodeToString(AppState.serializer(), vm.s).toByteArray()) }
            vm.toast = "Yedek kaydedildi"
        }.onFailure { vm.toast = "Yedek kaydedilemedi" }
    }
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching {
            // The file is only decoded here; a parse error shows the toast, and nothing replaces
            // the current data until the dialog is confirmed.
            val st = context.contentResolver.openInputStream(uri)!!.use { JSON.decodeFromString(AppState.serializer(), String(it.readBytes())) }
            restore = st
        }.onFailure { vm.toast = "Bu dosya bir Depo yedeği değil" }
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching {
            val list = context.contentResolver.openInputStream(uri)!!.use { parseCsv(String(it.readBytes())) }
            // An empty result shows a toast and leaves `imported` null, so no confirmation dialog
            // opens.
            if (list.isEmpty()) vm.toast = "Dosyada ürün bulunamadı"
            imported = list.takeIf { it.isNotEmpty() }
        }.onFailure { vm.toast = "Dosya okunamadı" }
    }
    // A cancelled picker (null uri) does nothing. A failed save shows the toast and keeps the old
    // logo.
    val logoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) Photos.save(context, uri, "logo")?.let {
            // The old logo file is deleted only after the new one is saved. The whole `co` is then
            // saved, so unsaved text edits on the screen are saved along with the logo.
            Photos.delete(context, co.logo); co = co.copy(logo = it); vm.saveCompany(co)
        } ?: run { vm.toast = "Logo okunamadı" }
    }

    Column(Modifier.fillMaxSize()) {
        Top("Ayarlar", vm)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Section("Firma bilgileri (faturada görünür)")
            Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The bitmap is reloaded only when the logo name changes, not on every
                // recomposition.
                val bmp = remember(co.logo) { co.logo?.let { Photos.load(context, it) } }
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)).background(C.card), contentAlignment = Alignment.Center) {
                    if (bmp != null) Image(bmp.asImageBitmap(), "Logo", Modifier.size(64.dp)) else Text("Logo", style = T.small)
                }
                Spacer(Modifier.width(12.dp))
                Btn(if (co.logo == null) "Logo seç" else "Logoyu değiştir", Modifier.weight(1f), Icons.Rounded.Image, variant = 1, onClick = {
                    logoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                })
                // Removing deletes the stored file and saves immediately, without waiting for
                // "Kaydet".
                if (co.logo != null) { Spacer(Modifier.width(8.dp)); Btn("Kaldır", Modifier, Icons.Rounded.Delete, variant = 2,
                    onClick = { Photos.delete(context, co.logo); co = co.copy(logo = null); vm.saveCompany(co) }) }
            }
            Field(co.title, { co = co.copy(title = it) }, "Firma unvanı")
            Field(co.address, { co = co.copy(address = it) }, "Adres", lines = 2)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Field(co.district, { co = co.copy(district = it) }, "İlçe", Modifier.weight(1f))
                Field(co.city, { co = co.copy(city = it) }, "İl", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Field(co.phone, { co = co.copy(phone = it) }, "Telefon", Modifier.weight(1f), false, true)
                Field(co.email, { co = co.copy(email = it) }, "E-posta", Modifier.weight(1f), capitalize = false)
            }
            Field(co.web, { co = co.copy(web = it) }, "Web sitesi", capitalize = false)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Field(co.taxOffice, { co = co.copy(taxOffice = it) }, "Vergi dairesi", Modifier.weight(1f))
                // Only digits are kept, capped at 11, so pasting "123 456-7890" stores
                // "1234567890".
                Field(co.vkn, { co = co.copy(vkn = it.filter(Char::isDigit).take(11)) }, "VKN / TCKN", Modifier.weight(1f), true)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Field(co.mersis, { co = co.copy(mersis = it) }, "MERSİS no", Modifier.weight(1f), true)
                Field(co.tradeReg, { co = co.copy(tradeReg = it) }, "Ticaret sicil no", Modifier.weight(1f), true)
            }
            Field(co.iban, { co = co.copy(iban = it.uppercase()) }, "IBAN (isteğe bağlı)", capitalize = false)

            Section("Fatura")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The series is forced to at most three upper-case letters or digits, so typing
                // "ab-1x" stores "AB1".
                Field(co.prefix, { co = co.copy(prefix = it.uppercase().filter(Char::isLetterOrDigit).take(3)) }, "Seri (3 harf)", Modifier.weight(1f), capitalize = false)
                Field(next, { next = it.filter(Char::isDigit) }, "Sıradaki numara", Modifier.weight(1f), true)
            }
            // The preview passes the typed number to `vm.nextNo`; a blank field previews with 1.
            Text("Sıradaki belge no: ${vm.nextNo(co.copy(next = next.toLongOrNull() ?: 1))}", Modifier.padding(start = 4.dp, bottom = 10.dp), style = T.small)
            Text("Fatura türü", Modifier.padding(start = 4.dp, bottom = 6.dp), style = T.small)
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The stored `scenario` value is the left string of each pair; the right string is
                // only the chip label.
                for ((v, label) in listOf("EARSIVFATURA" to "e-Arşiv", "TEMELFATURA" to "e-Fatura temel", "TICARIFATURA" to "e-Fatura ticari")) {
                    Chip(label, co.scenario == v) { co = co.copy(scenario = v) }
                }
            }
            Field(co.footer, { co = co.copy(footer = it) }, "Fatura alt notu", lines = 2)
            Text("Depo'nun hazırladığı PDF, müşteriye verilecek satış belgesidir. Resmî e-Arşiv/e-Fatura numarasını entegratör verir. Satış ekranındaki XML düğmesi, entegratörün \"XML ile fatura yükle\" özelliği varsa faturayı yeniden yazmadan aktarmana yarar. Seriyi entegratördeki seriyle aynı yaparsan numaralar karışmaz.", Modifier.padding(start = 4.dp, bottom = 10.dp), style = T.small)
            // The typed number is clamped on save: "0" and "" both save as 1, and "42" saves as
            // 42.
            Btn("Kaydet", Modifier.fillMaxWidth(), Icons.Rounded.Check, onClick = {
                vm.saveCompany(co.copy(next = next.toLongOrNull()?.coerceAtLeast(1) ?: 1))
                vm.toast = "Kaydedildi"
            })

            Section("Barkod ve etiket")
            Text("Barkodu olmayan ürünlere uygulama \"2\" ile başlayan mağaza içi barkod verir (üretici barkodlarıyla karışmaz). Etiketler A4 kâğıda 3×8 = 24 adet basılır (70×37 mm hazır etiket kâğıdına uygun).",
                Modifier.padding(start = 4.dp, bottom = 10.dp), style = T.small)
            // Counts only products that are not archived and have a blank barcode; at zero the
            // button is disabled, and the toast shows the count returned by `assignBarcodes`.
            val eksik = vm.s.products.count { it.barcode.isBlank() && !it.archived }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Btn(if (eksik > 0) "$eksik ürüne barkod ver" else "Hepsinin barkodu var", Modifier.weight(1f), Icons.Rounded.QrCode2,
                    enabled = eksik > 0, onClick = { vm.toast = "${vm.assignBarcodes()} ürüne barkod verildi" })
                Btn("Etiket bas", Modifier.weight(1f), Icons.Rounded.Print, variant = 1, onClick = { vm.dlg = Dlg.Labels(null) })
            }
            Spacer(Modifier.height(8.dp))
            // Builds a label for each `Demo.list` entry, renders them through `Barcode.labels` and
            // opens the result as a PDF; any exception while building shows the toast instead.
            Btn("Demo barkodları (15 ürün)", Modifier.fillMaxWidth(), Icons.Rounded.Science, variant = 1, onClick = {
                runCatching {
                    val labels = Demo.list.map { Barcode.Label(it, 1) }
                    Barcode.labels(context, labels, true)
                }.onSuccess { openFile(context, it, "application/pdf") }
                    .onFailure { vm.toast = "PDF oluşturulamadı" }
            })
            Text("Bu barkodları başka bir ekranda aç ya da yazdır, sonra Mal girişi'nden okut: ürünler tüm bilgileriyle eklenir.",
                Modifier.padding(start = 4.dp, top = 6.dp), style = T.small)

            Section("Ürün listesini aktar")
            Text("Excel'de şu başlıklarla bir tablo hazırla ve \"CSV (noktalı virgülle ayrılmış)\" olarak kaydet:\n" +
                "Kategori; Marka; Model; Renk; Kod; Barkod; Alış; Satış; KDV; Min; Dükkan; Depo; Not; Resim\n" +
                "Sadece Marka ya da Model zorunlu, diğerleri boş kalabilir. Resim sütununa resmin internet adresi yazılır. Aynı kod ya da barkodla ürün varsa güncellenir.",
                Modifier.padding(start = 4.dp, bottom = 10.dp), style = T.small)
            Btn("CSV dosyası seç", Modifier.fillMaxWidth(), Icons.Rounded.UploadFile, variant = 1, onClick = { csvLauncher.launch(arrayOf("text/*", "application/vnd.ms-excel", "*/*")) })

            Section("Yedek")
            Text("Tüm bilgiler sadece bu telefonda durur. Telefon kaybolur ya da bozulursa her şey gider. " +
                "Haftada bir \"Yedek al\" deyip dosyayı Google Drive'a ya da kendine e-postayla gönder. " +
                "Uygulama ayrıca her gün telefonun içine otomatik bir kopya alır (son 30 gün).",
                Modifier.padding(start = 4.dp, bottom = 10.dp), style = T.small)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Btn("Yedek al", Modifier.weight(1f), Icons.Rounded.Backup, onClick = {
                    exportLauncher.launch("depo-yedek-${today()}.json")
                })
                Btn("Yedekten yükle", Modifier.weight(1f), Icons.Rounded.Restore, variant = 1, onClick = { pickLauncher.launch(arrayOf("application/json", "*/*")) })
            }
            // These counts read the live state, so they change right after a restore or an import.
            Text("${vm.s.products.size} ürün · ${vm.s.customers.size} müşteri · ${vm.s.sales.size} satış · ${vm.s.moves.size} hareket",
                Modifier.padding(start = 4.dp, top = 10.dp, bottom = 30.dp), style = T.small)
        }
    }

    restore?.let { st ->
        Confirm("Yedek yüklensin mi?",
            "Yedekte ${st.products.size} ürün, ${st.customers.size} müşteri, ${st.sales.size} satış var. Telefondaki mevcut bilgilerin yerine geçecek.",
            "Yükle",
            {
                // After the view model takes the backup, the local copies are reset from it, since
                // they would otherwise still show the replaced company.
                vm.restore(st)
                co = st.company
                next = st.company.next.toString()
                vm.toast = "Yedek yüklendi"
            },
            { restore = null })
    }

    // `Imp`'s first component is the product. Matching is only against existing products, not
    // against other rows in the same file.
    imported?.let { list ->
        // a row is new when no existing product shares its code or barcode
        val fresh = list.count { (p) ->
            vm.s.products.none { (p.code.isNotBlank() && it.code == p.code) || (p.barcode.isNotBlank() && it.barcode == p.barcode) }
        }
        // Only rows whose image survived the `http` check in `parseCsv` are counted here.
        val pics = if (list.any { it.img != null }) " ${list.count { it.img != null }} ürünün resmi internetten indirilecek." else ""
        Confirm("${list.size} ürün bulundu",
            "$fresh tanesi yeni, ${list.size - fresh} tanesi güncellenecek. Yeni ürünlerin Dükkan/Depo sütunlarındaki adetler stok olarak girilir.$pics",
            "Aktar",
            { vm.importProducts(list) },
            { imported = null })
    }
}

/**
 * Returns an empty list when there is no header plus at least one row, or when no brand or model
 * column is found.
 */
fun parseCsv(raw: String): List<Imp> {
    // A leading byte-order mark would otherwise stick to the first header name and stop it from
    // matching.
    val txt = raw.removePrefix("\uFEFF")
    val lines = txt.lines().filter { it.isNotBlank() }
    if (lines.size < 2) return emptyList()
    // the separator that occurs most often in the header line
    val sep = listOf(';', '\t', ',').maxBy { c -> lines[0].count { it == c } }

    // Each line is split on its own, so quote state does not carry across lines. Quote characters
    // toggle quoting and are not copied, separators inside quotes stay in the field, and each
    // field is trimmed; for example `"a;b";"say ""hi""";c` gives [a;b, say "hi", c].
    fun split(l: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var q = false
        var i = 0
        while (i < l.length) {
            val ch = l[i]
            when {
                // doubled quote inside a quoted field is a literal quote
                q && ch == '"' && i + 1 < l.length && l[i + 1] == '"' -> { sb.append('"'); i++ }
                ch == '"' -> q = !q
                !q && ch == sep -> { out.add(sb.toString().trim()); sb.clear() }
                else -> sb.append(ch)
            }
            i++
        }
        // The last field is always added, so a line ending in the separator yields a trailing
        // empty field.
        out.add(sb.toString().trim())
        return out
    }

    // Headers go through `norm` before being compared with the lower-case names below.
    val head = split(lines[0]).map { norm(it) }
    // Scans the headers from left to right and returns the first one that starts with any of the
    // given names, or -1. The name order does not matter; the leftmost matching header wins.
    fun col(vararg names: String): Int = head.indexOfFirst { h -> names.any { h.startsWith(it) } }

    val iCat = col("kategori", "cins", "grup")
    val iBrand = col("marka")
    val iModel = col("model", "urun", "ad")
    val iColor = col("renk", "ozellik")
    val iCode = col("kod", "stok kod")
    val iBar = col("barkod")
    val iBuy = col("alis", "maliyet")
    val iSell = col("satis", "fiyat")
    val iVat = col("kdv")
    val iShop = col("dukkan", "magaza")
    val iStore = col("depo")
    val iMin = col("min", "uyari", "kritik")
    val iNote = col("not", "aciklama", "ozellikler")
    val iImg = col("resim", "foto", "gorsel", "image")
    // With neither a brand nor a model column, no row could pass the check below, so the file is
    // rejected outright.
    if (iBrand < 0 && iModel < 0) return emptyList()

    return lines.drop(1).mapNotNull { line ->
        val f = split(line)
        // A missing column (-1) or a row shorter than the header reads as "", which the defaults
        // below then turn into values.
        fun g(i: Int): String = if (i >= 0 && i < f.size) f[i] else ""
        val brand = g(iBrand)
        val model = g(iModel)
        if (brand.isBlank() && model.isBlank()) return@mapNotNull null
        // Defaults: blank category becomes "Diğer", unreadable prices become 0, and VAT and
        // minimum keep only their digits, falling back to 20 and 1. So "%18" becomes 18, and a
        // blank VAT becomes 20.
        val product = Product(
            newId(), g(iCode), brand, model, g(iCat).ifBlank { "Diğer" }, g(iColor), g(iBar),
            parseMoney(g(iBuy)) ?: 0L, parseMoney(g(iSell)) ?: 0L,
            g(iVat).filter(Char::isDigit).toIntOrNull() ?: 20,
            g(iMin).filter(Char::isDigit).toIntOrNull() ?: 1,
            note = g(iNote)
        )
        // Stock counts also keep only digits, so "12 adet" gives 12 and a blank cell gives 0.
        val shop = g(iShop).filter(Char::isDigit).toIntOrNull() ?: 0
        val store = g(iStore).filter(Char::isDigit).toIntOrNull() ?: 0
        // Any value not starting with "http", in any letter case, is dropped, so the row carries
        // no image URL.
        val img = g(iImg).takeIf { it.startsWith("http", ignoreCase = true) }
        Imp(product, shop, store, img)
    }
}
