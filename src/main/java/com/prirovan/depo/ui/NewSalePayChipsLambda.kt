package com.prirovan.depo.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.prirovan.depo.data.PAYS

internal class NewSalePayChipsLambda(
    private val draft: Draft,
    private val vm: Vm
) {



    @Composable
    operator fun invoke(flowRowScope: FlowRowScope)
    {
        val pays =
            PAYS
        val iterator =
            pays.iterator()
        // One chip per PAYS entry, in list order. A chip is selected when draft.pay equals its
        // text.
        while (iterator.hasNext()) {
            val it = iterator
                .next()
            // Each chip keeps its own copy of the value, so its click stores that entry.
            val p = it
            Chip(
                text = p,
                selected = draft.pay ==
                        p,
                onClick = { newSaleUpd(vm) { x -> withPay(x, p) } }
            )
        }
    }

    private fun withPay(
        x: Draft,
        p: String
    ): Draft {
        return x.copy(pay = p)
    }
}
