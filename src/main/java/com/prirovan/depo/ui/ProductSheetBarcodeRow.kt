/*
 * Shows the barcode actions for the product sheet, writing into a barcode state owned by the
 * caller. The value comes either from the view model's newBarcode() or from a scan.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

// Barcode actions of the product sheet: generate a new barcode or scan one.
class ProductSheetBarcodeRow(
    private val vm: Vm,
    private val barcode: MutableState<String>
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Generate appears only while the barcode is blank, so it never replaces a code that
            // was typed or scanned.
            if (barcode.value.isBlank()) TextButton(onClick = { barcode.value = vm.newBarcode() }) {
                Text("Oluştur", fontWeight = FontWeight.Bold)
            }
            ScanButton({ barcode.value = it })
        }
    }
}
