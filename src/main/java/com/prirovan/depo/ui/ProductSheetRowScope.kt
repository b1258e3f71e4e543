/*
 * Turns the product sheet's field states into a Product when the save button is pressed. It saves
 * the product through the view model together with an initial quantity and location, then closes
 * the sheet and decides where to go next. The button is enabled only when the caller passes ok as
 * true. ex is the product being edited, or null when a new one is being created.
 */
package com.prirovan.depo.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.prirovan.depo.data.Photos
import com.prirovan.depo.data.Product
import com.prirovan.depo.data.parseMoney

// Save button row of the product sheet.
class ProductSheetRowScope(
    private val ok: Boolean,
    private val ex: Product?,
    private val ctx: Context,
    private val vm: Vm,
    private val onClose: () -> Unit,
    private val quick: Boolean,
    private val pidKey: String,
    private val photo: MutableState<String?>,
    private val code: MutableState<String>,
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val cat: MutableState<String>,
    private val color: MutableState<String>,
    private val barcode: MutableState<String>,
    private val buy: MutableState<String>,
    private val sell: MutableState<String>,
    private val vat: MutableIntState,
    private val min: MutableState<String>,
    private val serials: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val q0: MutableState<String>,
    private val loc0: MutableState<String>
) {
    /**
     * Each field has its own fallback. Buy or sell text that parseMoney cannot read becomes 0, min
     * becomes 1 and the initial quantity becomes 0. A blank barcode gets a fresh value from
     * vm.newBarcode(). The id keeps ex's id, or uses pidKey for a new product.
     */
    @Composable
    fun RowScope.Content() {
                // The old photo is deleted before the save whenever ex had one and the current
                // photo differs, including when it was cleared to null. Archived status is copied
                // from ex. In quick mode the new id goes to vm.quickAdd. Otherwise only a newly
                // created product opens its own screen, so editing an existing product just closes
                // the sheet.
                Btn("Kaydet", Modifier.weight(1f), Icons.Rounded.Check,
                    enabled = ok, onClick = {
                        // If photo replaced, clean up old one
                        if (ex?.photo != null && ex.photo != photo.value) Photos.delete(ctx, ex.photo)
                        val p = Product(
                            id = ex?.id ?: pidKey,
                            code = code.value.trim(), brand = brand.value.trim(), model = model.value.trim(),
                            cat = cat.value.trim(), color = color.value.trim(),
                            barcode = barcode.value.trim().ifBlank { vm.newBarcode() },
                            buy = parseMoney(buy.value) ?: 0,
                            sell = parseMoney(sell.value) ?: 0,
                            vat = vat.intValue,
                            min = min.value.toIntOrNull() ?: 1,
                            serials = serials.value, note = note.value.trim(),
                            archived = ex?.archived ?: false,
                            photo = photo.value
                        )
                        vm.saveProduct(p, q0.value.toIntOrNull() ?: 0, loc0.value)
                        vm.toast = "Kaydedildi"; onClose()
                        if (quick) vm.quickAdd(p.id)
                        else if (ex == null) vm.go(Scr.Product(p.id))
                    })
    }
}
