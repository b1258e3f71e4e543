package com.prirovan.depo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewSaleScanLambda(
    private val snDelegate: MutableState<String>,
    private val vm: Vm,
    private val i: Int
) {
    @Composable
    operator fun invoke() {
        // Trimming after the join keeps an empty field from starting with a blank line: "" plus
        // "A" gives "A", not "\nA". A repeated scan is appended again.
        ScanButton(
            onScan = { code ->
                // Append the scanned code as a new line to the serial text and to the item's serials
                snDelegate.value = (snDelegate.value.trimEnd() + "\n" + code).trim()
                newSaleItem(vm, i) { x ->
                    x.copy(serials = x.serials + code)
                }
            }
        )
    }
}
