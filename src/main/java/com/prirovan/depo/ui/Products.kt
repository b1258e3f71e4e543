package com.prirovan.depo.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Unarchive
import com.prirovan.depo.data.tl
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.stockAll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prirovan.depo.data.AppState
import com.prirovan.depo.data.Move
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.product
import com.prirovan.depo.data.stock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.prirovan.depo.data.SaleItem
import com.prirovan.depo.data.kindName
import com.prirovan.depo.data.locName
import com.prirovan.depo.data.showDateTime
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.Photos
import com.prirovan.depo.data.moneyInput
import com.prirovan.depo.data.newId
import java.io.File
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.TextButton
import com.prirovan.depo.data.parseMoney

/*
 * Shows the product list screen. The search text, chosen category and filter mode are kept in
 * saveable state, and stock per product is derived from the moves. These narrow and sort the
 * product list. A floating button opens the product edit dialog through the view model.
 */
@Composable
fun Products(vm: Vm) {
    val s = vm.s
    val qState = rememberSaveable { mutableStateOf("") }
    var q by qState
    val catState = rememberSaveable { mutableStateOf<String?>(null) }
    var cat by catState
    val filterState = rememberSaveable { mutableIntStateOf(0) }
    var filter by filterState // 0 activos, 1 bajo mínimo, 2 archivados
    // Recomputed only when s.moves changes; each entry's two numbers are summed to give a
    // product's stock.
    val stock = remember(s.moves) { s.stockAll() }
    // Category options come only from non-archived products, deduplicated and sorted.
    val cats = remember(s.products) {
        s.products.filter { !it.archived }.map { it.cat }.distinct().sorted()
    }
    val data = s.products.filter { p ->
        val modeOk = if (filter == 2) p.archived else !p.archived
        val catOk = cat == null || p.cat == cat
        val qOk = q.isBlank() || matches(q, p.brand, p.model, p.code, p.barcode, p.color, p.cat)
        val lowOk =
            if (filter == 1) (stock[p.id]?.let { it.first + it.second } ?: 0) <= p.min else true
        modeOk && catOk && qOk && lowOk
    }.sortedWith(compareBy({ it.cat }, { it.brand }, { it.model }))
    Box(Modifier.fillMaxSize()) {
        // The 90dp bottom padding leaves room under the last row for the floating button.
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(
                16.dp, 16.dp, 16.dp, 90.dp
            )
        ) {
            productsListContent(data, s, qState, vm, filterState, catState, cats, stock, this)
        }
        FloatingActionButton(
            onClick = { vm.dlg = Dlg.EditProduct(null) },
            containerColor = C.teal, contentColor = Color.White,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) { Icon(Icons.Filled.Add, "Nuevo") }
    }
}

/*
 * Builds the Compose content for a product list and for a single product's detail screen. The list
 * content adds a header item, then an empty-state item when the list is empty, then one keyed row
 * per product. The detail screen looks up the product, reads its stock at two locations and its
 * moves (newest first), then fills a LazyColumn with a header, one row per move and a footer.
 * Small helpers read and write the state holders for the query, category, filter and a boolean
 * flag.
 */
private fun productsQueryValue(q: MutableState<String>): String = q.value

private fun productsSetQuery(q: MutableState<String>, s: String) {
    q.value = s
}

private fun productsCategoryValue(cat: MutableState<String>): String = cat.value

private fun productsSetCategory(cat: MutableState<String>, s: String) {
    cat.value = s
}

private fun productsFilterValue(filter: MutableIntState): Int = filter.intValue

private fun productsSetFilter(filter: MutableIntState, i: Int) {
    filter.intValue = i
}

/**
 * Takes the LazyListScope as a plain argument, so it must be called from inside a LazyColumn
 * content lambda. Product ids must be unique within list, because LazyColumn throws when two items
 * share a key.
 */
private fun productsListContent(
    list: List<Product>,
    s: AppState,
    q: MutableState<String>,
    vm: Vm,
    filter: MutableIntState,
    cat: MutableState<String?>,
    cats: List<String>,
    stock: Map<String, Pair<Int, Int>>,
    scope: LazyListScope,
) {
    // The header is always the first item, even when list is empty, so the filter and category
    // controls stay on screen.
    scope.item { productsHeader(s, q, vm, filter, cat, cats) }
    if (list.isEmpty()) {
        scope.item { productsEmptyState(s) }
    }
    scope.items(list.size, key = { list[it].id }) { i ->
        val p = list[i]
        productRow(p, stock, vm)
    }
}

// --- detail ---------------------------------------------------------------

@Composable
fun ProductScreen(vm: Vm, id: String) {
    val s = vm.s
    val p = s.product(id)
    // With no matching product, the screen navigates back and returns before drawing anything.
    if (p == null) {
        vm.back()
        return
    }
    val shop = s.stock(id, "dukkan")
    val store = s.stock(id, "depo")
    // Keeps only this product's moves, newest timestamp first. Moves with equal timestamps keep
    // their stored order, because sortedByDescending is stable.
    val moves = s.moves.filter { it.pid == id }.sortedByDescending { it.ts }
    val fix = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        Top(p.title, vm) {
            IconButton(onClick = { vm.dlg = Dlg.EditProduct(id) }) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // Passes the LazyColumn receiver on, so the helper adds its items to this list.
            productScreenLazyContent(moves, p, shop, store, vm, id, s, this)
        }
    }
}

private fun productScreenFix(fix: MutableState<Boolean>): Boolean = fix.value

private fun productScreenSetFix(fix: MutableState<Boolean>, z: Boolean) {
    fix.value = z
}

private fun productScreenLazyContent(
    moves: List<Move>,
    p: Product,
    shop: Int,
    store: Int,
    vm: Vm,
    id: String,
    s: AppState,
    scope: LazyListScope,
) {
    scope.item { with(ProductItemContent(p, moves, shop, store, vm, id, s)) { Content() } }
    // Keys come from move ids, so each move's row keeps its state when new moves are added above
    // it.
    scope.items(moves.size, key = { moves[it].id }) { i ->
        val m = moves[i]
        MoveRow(vm, m)
    }
    // The footer is added after every move row and still appears when there are no moves.
    scope.item { productFooter(p, vm, id) }
}

/*
 * Renders one stock movement as a tappable card row and builds a starting sale line for a product.
 * MoveRow gets a sign and colour from which of from and to is set, then shows kind, route, time,
 * note and serials. newItem reads depot and shop stock from the app state to choose the sale
 * line's location.
 */
@Composable
fun MoveRow(vm: Vm, m: Move, showProduct: Boolean = false) {
    // Incoming moves get "+", outgoing "−", transfers between locations no sign
    val dir = if (m.to != null && m.from == null) "+" else if (m.from != null && m.to == null) "−" else ""
    val color = when (dir) { "+" -> C.green; "−" -> C.red; else -> C.teal }
    // Tapping works only when the move has a saleId, and it opens that sale's screen.
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp))
        .background(C.card).clickable(enabled = m.saleId != null) { m.saleId?.let { vm.go(Scr.Sale(it)) } }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Shows "?" when no product matches the move's pid.
            if (showProduct) Text(vm.s.product(m.pid)?.title ?: "?", maxLines = 1, style = T.bodyB)
            // Both ends set gives "A → B", otherwise only the non-null end is named.
            val route = if (m.from != null && m.to != null) "${locName(m.from)} → ${locName(m.to)}" else locName(m.to ?: m.from)
            Text("${kindName(m.kind)} · $route", style = if (showProduct) T.small else T.bodyB)
            // Blank parts are dropped so no stray " · " separator appears.
            Text(listOf(showDateTime(m.ts), m.note).filter { it.isNotBlank() }.joinToString(" · "),
                overflow = TextOverflow.Ellipsis, maxLines = 2, style = T.small)
            if (m.serials.isNotEmpty()) Text("Seri: " + m.serials.joinToString(", "), maxLines = 2, style = T.small)
        }
        // For example, an incoming move of 5 shows green "+5" and a transfer shows teal "5".
        Text("$dir${m.qty}", style = T.num.copy(color = color, fontSize = 18.sp))
    }
}

// Sells from the shop only when the depot has none but the shop does
fun newItem(s: AppState, p: Product): SaleItem {
    // For example, depot 0 and shop 3 gives "dukkan", while depot 0 and shop 0 stays "depo".
    val onShop = s.stock(p.id, "dukkan"); val onDepo = s.stock(p.id, "depo")
    // Quantity starts at 1, and the code falls back to the model when blank.
    return SaleItem(p.id, p.code.ifBlank { p.model }, p.full, 1, p.sell, p.vat,
        loc = if (onDepo <= 0 && onShop > 0) "dukkan" else "depo", cost = p.buy)
}

/*
 * Shows a bottom-sheet form that creates a new product or edits an existing one. Every field
 * starts from the stored product found by id in vm.s, or from defaults and the passed-in barcode,
 * and is then edited only in local state. Nothing reaches the view model until the save button
 * (ProductSheetRowScope) builds a Product and calls saveProduct. Camera or gallery images go to
 * Photos.save under the product's id, and what it returns becomes the photo. New products opened
 * without quick mode also ask for an opening stock count and location.
 */
@Composable
fun ProductSheet(vm: Vm, id: String?, barcode0: String, quick: Boolean = false, onClose: () -> Unit) {
    // ex is null when no id is passed, and that null check decides new-versus-edit mode everywhere
    // below (titles, save call, stock section).
    val ex = id?.let { vm.s.product(it) }
    // remember has no keys, so these starting values are read only on first composition. A
    // different id arriving while the sheet stays composed would not reload the fields.
    val brandState = remember { mutableStateOf(ex?.brand ?: "") }
    var brand by brandState
    val modelState = remember { mutableStateOf(ex?.model ?: "") }
    var model by modelState
    val catState = remember { mutableStateOf(ex?.cat ?: "") }
    var cat by catState
    val colorState = remember { mutableStateOf(ex?.color ?: "") }
    var color by colorState
    val codeState = remember { mutableStateOf(ex?.code ?: "") }
    var code by codeState
    // barcode0 is used only for a new product. An existing product keeps its own barcode, even a
    // null one, which becomes "".
    val barcodeState = remember { mutableStateOf(ex?.barcode ?: barcode0) }
    var barcode by barcodeState
    // Prices are edited as text formatted by moneyInput and turned back into numbers by parseMoney
    // on save.
    val buyState = remember { mutableStateOf(ex?.let { moneyInput(it.buy) } ?: "") }
    var buy by buyState
    val sellState = remember { mutableStateOf(ex?.let { moneyInput(it.sell) } ?: "") }
    var sell by sellState
    val vatState = remember { mutableIntStateOf(ex?.vat ?: 20) }
    var vat by vatState
    // The minimum is held as a string for the text field. On save, a value that will not parse,
    // such as "", falls back to 1.
    val minState = remember { mutableStateOf((ex?.min ?: 1).toString()) }
    var min by minState
    val serialsState = remember { mutableStateOf(ex?.serials ?: true) }
    var serials by serialsState
    val noteState = remember { mutableStateOf(ex?.note ?: "") }
    var note by noteState

    // q0 and loc0 matter only when adding. They become the opening quantity and location passed to
    // saveProduct.
    val q0State = remember { mutableStateOf("") }
    var q0 by q0State
    val loc0State = remember { mutableStateOf("depo") }
    var loc0 by loc0State
    val newCatState = remember { mutableStateOf(false) }
    var newCat by newCatState
    val photoState = remember { mutableStateOf(ex?.photo) }
    var photo by photoState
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
            ?: run { vm.toast = "Fotoğraf alınamadı"; photo }
    }
    // uri is null when the picker is dismissed, which leaves the photo as it was.
    val pickPic = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = Photos.save(ctx, uri, pid)
            ?: run { vm.toast = "Fotoğraf okunamadı"; photo }
    }

    // Saving needs a category plus a brand or a model. For example, brand "  ", model "X1", cat
    // "Telefon" passes, but whitespace-only brand with empty model does not.
    val ok = (brand.isNotBlank() || model.isNotBlank()) && cat.isNotBlank()
    Sheet(if (ex == null) "Yeni ürün" else "Ürünü düzenle", onClose, {
        with(ProductSheetRowScope(ok, ex, ctx, vm, onClose, quick, pid, photoState, codeState, brandState,
            modelState, catState, colorState, barcodeState, buyState, sellState, vatState, minState, serialsState,
            noteState, q0State, loc0State)) { Content() }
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
            with(ProductSheetCategoryChips(vm, catState, newCatState)) { Content() }
        }
        if (newCat) Field(cat, { cat = it }, "Yeni kategori adı")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Field(brand, { brand = it }, "Marka", Modifier.weight(1f))
            Field(model, { model = it }, "Model", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Field(color, { color = it }, "Renk / özellik", Modifier.weight(1f))
            Field(code, { code = it }, "Ürün kodu", Modifier.weight(1f))
        }
        // A blank barcode gets a new one on save; the row beside the field generates or scans one.
        Field(barcode, { barcode = it }, "Barkod (boş bırakırsan uygulama oluşturur)",
            supporting = { ProductSheetBarcodeRow(vm, barcodeState).Content() }, capitalize = false)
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

/*
 * Wraps each product sheet field's Compose state holder in plain get and set functions, so callers
 * read or write a field through one named function instead of touching its value property
 * directly. Text fields, including numeric ones, are kept as Strings, while VAT, the serials flag
 * and the new-category flag use Int and Boolean holders. onCameraResult runs after a capture: it
 * passes the captured Uri and product key to Photos.save and, when that returns a path, writes it
 * into the photo state through setPhoto; otherwise it raises a toast through vmRef.
 */
// Getter and setter pairs for the product sheet field states.
fun getBrand(brandState: MutableState<String>): String = brandState.value
fun getModel(modelState: MutableState<String>): String = modelState.value
fun getCategory(categoryState: MutableState<String>): String = categoryState.value
fun getColor(colorState: MutableState<String>): String = colorState.value
fun getCode(codeState: MutableState<String>): String = codeState.value
fun getBarcode(barcodeState: MutableState<String>): String = barcodeState.value
fun getBuy(buyState: MutableState<String>): String = buyState.value
fun getSell(sellState: MutableState<String>): String = sellState.value
/**
 * VAT is read through intValue of a MutableIntState, so it comes back as a plain Int, unlike buy,
 * sell, min and quantity, which stay raw Strings.
 */
fun getVat(vatState: MutableIntState): Int = vatState.intValue
fun getMin(minState: MutableState<String>): String = minState.value
fun getSerials(serialsState: MutableState<Boolean>): Boolean = serialsState.value
fun getNote(noteState: MutableState<String>): String = noteState.value
fun getQuantity(quantityState: MutableState<String>): String = quantityState.value
fun getLocation(locationState: MutableState<String>): String = locationState.value
/**
 * The first parameter is the state holder and the second is the new flag value written into it.
 */
fun setNewCategory(newCategoryState: MutableState<Boolean>, newCategoryState1: Boolean) {
    newCategoryState.value = newCategoryState1
}
fun getNewCategory(newCategoryState: MutableState<Boolean>): Boolean = newCategoryState.value
fun getPhoto(photoState: MutableState<String>): String = photoState.value

private fun setBrand(brandState: MutableState<String>, newBrandState: String) {
    brandState.value = newBrandState
}

private fun setModel(modelState: MutableState<String>, newModelState: String) {
    modelState.value = newModelState
}

fun setCategory(categoryState: MutableState<String>, newCategoryState: String) {
    categoryState.value = newCategoryState
}

private fun setColor(colorState: MutableState<String>, newColorState: String) {
    colorState.value = newColorState
}

private fun setCode(codeState: MutableState<String>, newCodeState: String) {
    codeState.value = newCodeState
}

fun setBarcode(barcodeState: MutableState<String>, newBarcodeState: String) {
    barcodeState.value = newBarcodeState
}

private fun setBuy(buyState: MutableState<String>, newBuyState: String) {
    buyState.value = newBuyState
}

private fun setSell(sellState: MutableState<String>, newSellState: String) {
    sellState.value = newSellState
}

private fun setVat(vatState: MutableIntState, newVatState: Int) {
    vatState.intValue = newVatState
}

private fun setMin(minState: MutableState<String>, newMinState: String) {
    minState.value = newMinState
}

private fun setSerials(serialsState: MutableState<Boolean>, newSerialsState: Boolean) {
    serialsState.value = newSerialsState
}

private fun setNote(noteState: MutableState<String>, newNoteState: String) {
    noteState.value = newNoteState
}

private fun setQuantity(quantityState: MutableState<String>, newQuantityState: String) {
    quantityState.value = newQuantityState
}

private fun setLocation(locationState: MutableState<String>, newLocationState: String) {
    locationState.value = newLocationState
}

private fun setPhoto(photoState: MutableState<String>, newPhotoState: String) {
    photoState.value = newPhotoState
}

// Camera result: on success, stores the captured image and keeps its path.
private fun onCameraResult(
    ctxRef: Context,
    camUriRef: Uri?,
    pidKey: String,
    photoStateRef: MutableState<String>,
    vmRef: Vm,
    ok: Boolean
) {
    // When ok is false nothing changes: no photo path is written and no toast is shown.
    if (ok) {
        // When ok is true, camUriRef must be non-null, because the !! throws NullPointerException
        // otherwise; pidKey goes straight to Photos.save, whose nullable String result becomes the
        // stored path.
        val x = Photos.save(ctxRef, camUriRef!!, pidKey)
        // A null result keeps the previous photo path as it was and only shows the failure message
        // through vmRef.toast.
        if (x != null) setPhoto(photoStateRef, x)
        else vmRef.toast = "Fotoğraf kaydedilemedi"
    }
}

/*
 * Shows a bottom sheet for recording stock receipts ("in"), transfers between depo and dukkan, or
 * count corrections (any other kind), all driven by the same local form state. While no product is
 * chosen, the sheet shows a searchable or scannable product list. Once a product is chosen, it
 * shows the location chips, quantity, cost, serial and note fields for that kind. Saving sends one
 * Move or fix call to the Vm, shows a toast and closes the sheet.
 */
@Composable
fun StockSheet(vm: Vm, kind: String, pid0: String?, onClose: () -> Unit) {
    val s = vm.s
    var pid by remember { mutableStateOf(pid0) }
    var q by remember { mutableStateOf("") }
    // A count correction starts empty so the user must type the counted amount; the other kinds
    // default to one unit.
    var qty by remember { mutableStateOf(if (kind == "fix") "" else "1") }
    var loc by remember { mutableStateOf("depo") }
    // Prefills the purchase price only when a product is passed in; picking a product later sets
    // cost again from its buy price.
    var cost by remember { mutableStateOf(pid0?.let { s.product(it) }?.let { moneyInput(it.buy) } ?: "") }
    var sn by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val selected = pid?.let { s.product(it) }
    val context = LocalContext.current
    val title = if (kind == "in") "Mal girişi" else if (kind == "transfer") "Transfer" else "Sayım düzeltme"
    // qty holds only digits, so parsing fails only when it is empty or too large for Int; -1 then
    // keeps the form from saving.
    val n = qty.toIntOrNull() ?: -1
    // For a transfer, loc is the source, so this is the stock available to move; for the other
    // kinds it is the stock currently recorded at the chosen place.
    val have = if (selected != null) s.stock(selected.id, loc) else 0
    // A correction may record zero because a count can find nothing, while receipts and transfers
    // need at least one unit.
    val ok = selected != null && (if (kind == "fix") n >= 0 else n > 0)

    Sheet(title, onClose, bottom = {
        Btn("Kaydet", Modifier.weight(1f), Icons.Rounded.Check, enabled = ok) {
            val now = System.currentTimeMillis()
            // Serials may be separated by newlines or commas, so "A1, A2\n\nA3" becomes [A1, A2,
            // A3].
            val sns = sn.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }
            if (kind == "in") {
                val c = parseMoney(cost)
                vm.move(Move(newId(), selected!!.id, "in", n, to = loc, ts = now, note = note.trim(), serials = sns, cost = c))
                // A positive entered cost that differs from the product's buy price also becomes
                // the product's new buy price; a blank or zero cost leaves the product unchanged.
                if (c != null && c > 0 && c != selected.buy) vm.saveProduct(selected.copy(buy = c))
            } else if (kind == "transfer") {
                // Only two places take part in transfers, so the destination is always the one
                // that is not the source.
                val to = if (loc == "depo") "dukkan" else "depo"
                vm.move(Move(newId(), selected!!.id, "transfer", n, loc, to, now, note.trim(), serials = sns))
            } else {
                // The counted amount n is passed as is, and a blank note falls back to "Sayım".
                vm.fix(selected!!.id, loc, n, note.trim().ifBlank { "Sayım" })
            }
            vm.toast = "Kaydedildi"; onClose()
        }
    }) {
        // 1) Ürünü seç
        if (selected == null) {
            // A scanned barcode selects its product and fills its cost; an unknown code is put
            // into the search box instead.
            SearchBox(q, { q = it }, "Ürün ara", onCode = { code ->
                val ex = vm.findCode(code)
                if (ex != null) { pid = ex.id; cost = moneyInput(ex.buy) }
                else { vm.toast = "Bu barkodla ürün yok"; q = code }
            })
            Spacer(Modifier.height(8.dp))
            // Archived products are hidden, and the list is capped at 40 rows, so more specific
            // queries are needed to reach the rest.
            val list = s.products.filter { !it.archived && (q.isBlank() || matches(q, it.brand, it.model, it.code, it.barcode, it.cat)) }.take(40)
            list.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(C.card)
                    .clickable { pid = p.id; cost = moneyInput(p.buy) }.padding(12.dp)) {
                    Column(Modifier.weight(1f)) { Text(p.title, style = T.bodyB); Text(p.cat, style = T.small) }
                    // Shows the total across both places, not the stock at the selected place.
                    Text("${s.stock(p.id, "dukkan") + s.stock(p.id, "depo")}", style = T.bodyB)
                }
            }
            // The empty hint appears only when there are no products at all, not when the search
            // matches nothing.
            if (s.products.isEmpty()) Empty("Önce Ürünler sekmesinden ürün ekle.")
            // Opens the product editor with null, which starts a new product.
            TextButton(onClick = { vm.dlg = Dlg.EditProduct(null) }) { Text("+ Yeni ürün") }
        } else {
            // 2) Seçilen ürün önizleme; ürün dışarıdan verildiyse değiştirilemez
            CardBox(onClick = if (pid0 == null) ({ pid = null }) else null) {
                StockSheetContent(selected, s, pid0)
            }
            Spacer(Modifier.height(14.dp))
            // 3) Giriş yeri
            Text(
                if (kind == "in") "Nereye girdi?" else if (kind == "transfer") "Nereden nereye?" else "Hangi yer sayıldı?",
                style = T.small, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
            )
            // For transfers, each chip picks a direction by setting the source place; the other
            // kinds offer every place in LOCS.
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (kind == "transfer") {
                    Chip("Depo → Dükkân", loc == "depo") { loc = "depo" }
                    Chip("Dükkân → Depo", loc == "dukkan") { loc = "dukkan" }
                } else LOCS.forEach { l -> Chip(locName(l), loc == l) { loc = l } }
            }
            Field(qty, { qty = it.filter { ch -> ch.isDigit() } },
                if (kind == "fix") "Sayımda bulunan adet (şu an kayıtlı: $have)" else "Adet", money = true, suffix = "adet")
            // This only shows a warning when the transfer exceeds the recorded stock.
            if (kind == "transfer" && n > have)
                Text("${locName(loc)}'da kayıtlı sadece $have adet var.", style = T.small.copy(color = C.red), modifier = Modifier.padding(bottom = 8.dp))
            // For example, with 5 recorded and 3 counted it shows "Fark: -2" in red, and with 7
            // counted it shows "+2" in green.
            if (kind == "fix" && n >= 0 && n != have)
                Text("Fark: ${if (n > have) "+" else ""}${n - have} adet",
                    style = T.bodyB.copy(color = if (n > have) C.green else C.red), modifier = Modifier.padding(bottom = 8.dp))
            if (kind == "in") Field(cost, { cost = it }, "Birim alış fiyatı (KDV dahil)",
                money = true, suffix = "TL")
            // Serial numbers are asked only for products that track serials and never for count
            // corrections.
            if (kind != "fix" && selected.serials) Field(sn, { sn = it }, "Seri numaraları (isteğe bağlı, her satıra bir tane)",
                lines = 3, supporting = { serialsHint(sn) })
            Field(note, { note = it }, if (kind == "in") "Not (tedarikçi, irsaliye no…)" else "Not")
        }
    }
}

// --- list header, rows, footer and detail cards ---------------------------

/** Liste başlığı: arama (okutulan kod aramaya yazılır), Aktif / Düşük stok / Arşiv ve kategori çipleri. */
@Composable
private fun productsHeader(s: AppState, q: MutableState<String>, vm: Vm, filter: MutableIntState,
                           cat: MutableState<String?>, cats: List<String>) {
    Text("Ürünler", style = T.title)
    Text("${s.products.count { !it.archived }} ürün", Modifier.padding(bottom = 12.dp), style = T.small)
    SearchBox(q.value, { q.value = it }, "Marka, model, kod, barkod", onCode = { q.value = it })
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 10.dp), Arrangement.spacedBy(8.dp)) {
        listOf("Aktif", "Düşük stok", "Arşiv").forEachIndexed { i, t -> Chip(t, filter.intValue == i) { filter.intValue = i } }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 10.dp), Arrangement.spacedBy(8.dp)) {
        Chip("Tümü", cat.value == null) { cat.value = null }
        cats.forEach { c -> Chip(c, cat.value == c) { cat.value = if (cat.value == c) null else c } }
    }
}

@Composable
private fun productsEmptyState(s: AppState) =
    Empty(if (s.products.isEmpty()) "Henüz ürün yok. + ile ilk ürünü ekle." else "Bu aramaya uyan ürün yok.")

@Composable
private fun productRow(p: Product, stock: Map<String, Pair<Int, Int>>, vm: Vm) {
    val st = stock[p.id] ?: (0 to 0)
    CardBox(Modifier.padding(bottom = 8.dp), { vm.go(Scr.Product(p.id)) }, 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProductImage(p, 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(p.title, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOf(p.cat, p.color, tl(p.sell)).filter { it.isNotBlank() }.joinToString(" · "), style = T.small, maxLines = 1)
            }
            StockBadge(st.first, st.second, p.min)
        }
    }
}

/** Arşivle / arşivden çıkar: ürün ve geçmişi silinmez. */
@Composable
private fun productFooter(p: Product, vm: Vm, id: String) {
    Spacer(Modifier.height(20.dp))
    Btn(if (p.archived) "Arşivden çıkar" else "Arşivle", Modifier.fillMaxWidth(),
        if (p.archived) Icons.Rounded.Unarchive else Icons.Rounded.Archive, if (p.archived) 1 else 2) {
        vm.archiveProduct(id, !p.archived)
        vm.toast = if (p.archived) "Ürün arşivden çıkarıldı" else "Ürün arşivlendi"
    }
}

@Composable
internal fun ProductShopCard(shop: Int) { Text("Dükkân", style = T.small); Text("$shop", style = T.num) }

@Composable
internal fun ProductStoreCard(store: Int) { Text("Depo", style = T.small); Text("$store", style = T.num) }

@Composable
internal fun ProductStockCard(shop: Int, store: Int, product: Product) {
    Text("Toplam", style = T.small)
    Text("${shop + store}", style = T.num.copy(color = if (shop + store <= product.min) C.red else C.teal))
}

@Composable
internal fun ProductInfoCard(p: Product) {
    if (p.code.isNotBlank()) KV("Ürün kodu", p.code)
    KV("Barkod", p.barcode.ifBlank { "—" }, mono = true)
    KV("Alış fiyatı", tl(p.buy))
    KV("Satış fiyatı", tl(p.sell), bold = true)
    KV("KDV", "%${p.vat}")
    KV("Stok uyarısı", "${p.min} adet")
    KV("Seri numarası takibi", if (p.serials) "Açık" else "Kapalı")
    if (p.note.isNotBlank()) Text(p.note, Modifier.padding(top = 6.dp), style = T.body)
}
