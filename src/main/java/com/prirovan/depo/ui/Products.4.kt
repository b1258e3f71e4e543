/*
 * Shows a bottom-sheet form that creates a new product or edits an existing one. Every field
 * starts from the stored product found by id in vm.s, or from defaults and the passed-in barcode,
 * and is then edited only in local state. Nothing reaches the view model until the save button
 * builds a Product and calls addProduct or updateProduct. Camera or gallery images go to
 * Photos.save under the product's id, and what it returns becomes the photo. New products opened
 * without quick mode also ask for an opening stock count and location.
 */
package com.prirovan.depo.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.Photos
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.moneyInput
import com.prirovan.depo.data.newId
import com.prirovan.depo.data.product
import java.io.File

@Composable
fun ProductSheet(vm: Vm, id: String?, barcode0: String, quick: Boolean = false, onClose: () -> Unit) {
    // ex is null when no id is passed, and that null check decides new-versus-edit mode everywhere
    // below (titles, save call, stock section).
    val ex = id?.let { product(vm.s, it) }
    // remember has no keys, so these starting values are read only on first composition. A
    // different id arriving while the sheet stays composed would not reload the fields.
    var brand by remember { mutableStateOf(ex?.brand ?: "") }
    var model by remember { mutableStateOf(ex?.model ?: "") }
    var cat by remember { mutableStateOf(ex?.cat ?: "") }
    var color by remember { mutableStateOf(ex?.color ?: "") }
    var code by remember { mutableStateOf(ex?.code ?: "") }
    // barcode0 is used only for a new product. An existing product keeps its own barcode, even a
    // null one, which becomes "".
    var barcode by remember { mutableStateOf(ex?.barcode ?: barcode0) }
    // Prices are edited as text formatted by moneyInput and turned back into numbers by parseMoney
    // on save.
    var buy by remember { mutableStateOf(ex?.let { moneyInput(it.buy) } ?: "") }
    var sell by remember { mutableStateOf(ex?.let { moneyInput(it.sell) } ?: "") }
    var vat by remember { mutableIntStateOf(ex?.vat ?: 20) }
    // The minimum is held as a string for the text field. On save, a value that will not parse,
    // such as "", falls back to 1.
    var min by remember { mutableStateOf((ex?.min ?: 1).toString()) }
    var serials by remember { mutableStateOf(ex?.serials ?: true) }
    var note by remember { mutableStateOf(ex?.note ?: "") }

    // q0 and loc0 matter only when adding. They become the opening quantity and location passed to
    // addProduct.
    var q0 by remember { mutableStateOf("") }
    var loc0 by remember { mutableStateOf("depo") }
    var newCat by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf(ex?.photo) }
    // The id is fixed once so that a photo saved before the first save is stored under the same id
    // the new Product receives.
    val pid = remember { ex?.id ?: newId() }

    // Ürün fotoğrafı — kamera veya galeri
    val ctx = LocalContext.current
    val outDir = remember { File(ctx.cacheDir, "out").apply { mkdirs() } }
    // Every capture writes to this same cache file, overwriting the last one, before it is handed
    // to Photos.save.
    val camFile = remember { File(outDir, "kamera.jpg") }
    // The authority string must equal a FileProvider authority registered for the app, or
    // getUriForFile throws.
    val camUri = remember { FileProvider.getUriForFile(ctx, "com.prirovan.depo.files", camFile) }
    // saved is false when the user cancels. If Photos.save returns null, a toast is shown and the
    // run block returns the current photo, so it stays unchanged.
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) photo = Photos.save(ctx, camUri, pid)
            ?: run { vm.setToast("Fotoğraf alınamadı"); photo }
    }
    // uri is null when the picker is dismissed, which leaves the photo as it was.
    val pickPic = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = Photos.save(ctx, uri, pid)
            ?: run { vm.setToast("Fotoğraf okunamadı"); photo }
    }

    // Saving needs a category plus a brand or a model. For example, brand "  ", model "X1", cat
    // "Telefon" passes, but whitespace-only brand with empty model does not.
    val ok = (brand.isNotBlank() || model.isNotBlank()) && cat.isNotBlank()
    Sheet(if (ex == null) "Yeni ürün" else "Ürünü düzenle", onClose, {
        // On save, blank optional text becomes null through takeIf, cat is kept untrimmed, and
        // manual is copied from the existing product. The toast fires only for quick adds, after
        // the sheet has closed.
        Btn(if (ex == null) "Ürünü ekle" else "Değişiklikleri kaydet", Modifier.fillMaxWidth(),
            enabled = ok, onClick = {
                val p = Product(
                    id = pid,
                    code = code.trim().takeIf { it.isNotEmpty() },
                    barcode = barcode.trim().takeIf { it.isNotEmpty() },
                    brand = brand.trim(), model = model.trim(), cat = cat,
                    color = color.trim().takeIf { it.isNotEmpty() },
                    buy = parseMoney(buy), sell = parseMoney(sell), vat = vat,
                    min = min.toIntOrNull() ?: 1, serials = serials,
                    note = note.trim().takeIf { it.isNotEmpty() },
                    photo = photo,
                    manual = ex?.manual ?: false,
                )
                if (ex == null) vm.addProduct(p, q0.toIntOrNull() ?: 0, loc0)
                else vm.updateProduct(p)
                onClose()
                if (quick && ex == null) vm.setToast("Ürün eklendi")
            })
    }) {
        // Ürün fotoğrafı
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 14.dp)) {
            // A throwaway Product with empty id and code exists only so the preview can draw the
            // current, unsaved brand, model, category and photo.
            ProductImage(Product("", "", brand, model, cat, photo = photo), 84.dp, 16.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Btn("Fotoğraf çek", Modifier.fillMaxWidth(), Icons.Rounded.PhotoCamera, 1) { takePic.launch(camUri) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Btn("Galeriden", Modifier.weight(1f), Icons.Rounded.Image, 1) {
                        pickPic.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    // Removing only clears local state. The stored product loses its photo only
                    // when the change is saved.
                    if (photo != null) Btn("Sil", Modifier, Icons.Rounded.Delete, 2) { photo = null }
                }
            }
        }
        Text("Kategori", style = T.small,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(bottom = 12.dp)) {
            // Picking a chip sets cat. Typing in the new-category field overwrites cat too, so a
            // chip stays highlighted only while the text equals its name.
            vm.cats.forEach { Chip(it, cat == it) { cat = it } }
            Chip("+ Yeni", newCat) { newCat = true }
        }
        if (newCat) Field(cat, { cat = it }, "Yeni kategori adı")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Field(brand, { brand = it }, "Marka", Modifier.weight(1f))
            Field(model, { model = it }, "Model", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Field(color, { color = it }, "Renk / özellik", Modifier.weight(1f))
            Field(code, { code = it }, "Ürün kodu", Modifier.weight(1f), false, false, 0, null, null, false)
        }
        // A blank barcode is saved as null. BarcodeHint is given the current text on every
        // recomposition.
        Field(barcode, { barcode = it }, "Barkod (boş bırakırsan uygulama oluşturur)",
            null, false, false, 0, null, { BarcodeHint(vm, barcode) }, false)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Field(buy, { buy = it }, "Alış fiyatı", Modifier.weight(1f), money = true, suffix = "TL")
            Field(sell, { sell = it }, "Satış fiyatı", Modifier.weight(1f), money = true, suffix = "TL")
        }
        Text("Fiyatlar KDV dahil yazılır. Faturada KDV otomatik ayrılır.", style = T.small,
            modifier = Modifier.padding(start = 4.dp, bottom = 10.dp))
        Text("KDV oranı", style = T.small, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(bottom = 12.dp)) {
            // Only these four rates can be chosen. A stored rate outside them shows no chip as
            // selected but is kept on save.
            listOf(20, 10, 1, 0).forEach { r -> Chip("%$r", vat == r) { vat = r } }
        }
        // Non-digits are dropped, so parsing on save fails only for empty or overflowing input,
        // which gives 1.
        Field(min, { min = it.filter { c -> c.isDigit() } }, "Stok bu sayıya inince uyar",
            money = true, suffix = "adet")

        // Seri numarası takibi — satışta seri numarası müşteriye yazılsın mı
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable { serials = !serials }
                .padding(vertical = 6.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Seri numarası takibi", style = T.bodyB)
                Text("Satışta her cihazın seri numarası müşteriye yazılır (garanti için).",
                    style = T.small)
            }
            // The switch and the tap on the whole row both flip the same flag.
            Switch(checked = serials, onCheckedChange = { serials = it },
                colors = SwitchDefaults.colors(checkedTrackColor = C.teal))
        }
        Field(note, { note = it }, "Not", lines = 2)

        // In quick mode this section is hidden, so a quick add always passes quantity 0 at the
        // default location "depo".
        if (ex == null && !quick) {
            Section("Elimdeki stok")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 10.dp)) {
                LOCS.forEach { l -> Chip(locName(l), loc0 == l) { loc0 = l } }
            }
            // Digits only. The label names whichever location chip is currently selected.
            Field(q0, { q0 = it.filter { c -> c.isDigit() } }, "Şu an ${locName(loc0)}'da kaç adet var",
                money = true, suffix = "adet")
        }
    }
}
