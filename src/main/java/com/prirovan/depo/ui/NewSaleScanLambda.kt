package com.prirovan.depo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewSaleScanLambda(
    private val snDelegate: MutableState<String>,
    private val vm: Vm,
    private val i: Int
) : Function0<Unit> {



    @Composable
    override  operator fun invoke()
    {
        // Trimming after the join keeps an empty field from starting with a blank line: "" plus
        // "A" gives "A", not "\nA". A repeated scan is appended again.
        ScanButton (
            onScan = { code ->
                // Append the scanned code as a new line to the serial text and to the item's serials
                NewSaleCardLambda.setSn(
                    snDelegate,
                    ((NewSaleCardLambda.getSn(snDelegate).trimEnd()).toString() + "\n" + code).trim()
                )
                newSaleItem(vm, i) { x ->
                    x.copy(serials = x.serials + code)
                }
            }
        )
    }
}
