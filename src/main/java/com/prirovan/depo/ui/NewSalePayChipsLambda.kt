/*
 * Shows one chip per PAYS entry. A chip is selected when its value equals draft.pay, and tapping
 * it writes that value into pay through newSaleUpd.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.prirovan.depo.data.PAYS

internal class NewSalePayChipsLambda(
    private val draft: Draft,
    private val vm: Vm
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        for (p in PAYS) {
            Chip(
                text = p,
                selected = draft.pay == p,
                onClick = { newSaleUpd(vm) { x -> withPay(x, p) } }
            )
        }
    }

    /**
     * Only the pay field changes, and the rest of the draft is kept.
     */
    private fun withPay(
        x: Draft,
        p: String
    ): Draft {
        return x.copy(pay = p)
    }
}
