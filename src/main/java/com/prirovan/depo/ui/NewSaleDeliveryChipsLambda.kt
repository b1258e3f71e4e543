/*
 * Shows four delivery chips for a sale draft: hand delivery (no date), today, tomorrow and a
 * picked date. Each click goes through newSaleUpd with a private helper that copies the draft with
 * a new delivery value. Selection comes from comparing draft.delivery with null, today() and the
 * computed tomorrow. The custom chip is selected only when the date matches none of these.
 */
package com.prirovan.depo.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.prirovan.depo.data.dayOf
import com.prirovan.depo.data.showDay
import com.prirovan.depo.data.today

internal class NewSaleDeliveryChipsLambda(
    private val draft: Draft,
    private val vm: Vm,
    private val context: Context
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        Chip(
            text = "Elden teslim",
            selected = draft.delivery == null,
            onClick = { newSaleUpd(vm) { x -> withoutDelivery(x) } }
        )
        Chip(
            text = "Bugün",
            selected = draft.delivery == today(),
            onClick = { newSaleUpd(vm) { x -> withToday(x) } }
        )
        // Tomorrow is now plus 24 * 3600000 ms (86,400,000, one day) passed through dayOf. This
        // one string is both compared for selection and written on click, so the chip always
        // selects itself after being tapped.
        val tomorrow = dayOf(System.currentTimeMillis() + 24 * 3600000)
        Chip(
            text = "Yarın",
            selected = draft.delivery == tomorrow,
            onClick = { newSaleUpd(vm) { x -> withTomorrow(x, tomorrow) } }
        )
        // Custom date chip: shows the chosen day unless it is empty, today or tomorrow
        val placeholder = "Tarih seç…"
        val custom = if (draft.delivery != null && draft.delivery != today() && draft.delivery != tomorrow) {
            showDay(draft.delivery)
        } else {
            placeholder
        }
        Chip(
            text = custom,
            selected = draft.delivery != null && draft.delivery != today() && draft.delivery != tomorrow,
            onClick = {
                pickDate(
                    context = context,
                    current = draft.delivery,
                    onPicked = { v -> newSaleUpd(vm) { x -> withPickedDay(x, v) } }
                )
            }
        )
    }

    /**
     * Setting delivery to null is what selects the hand-delivery chip.
     */
    private fun withoutDelivery(
        x: Draft
    ): Draft {
        return x.copy(delivery = null)
    }

    private fun withToday(
        x: Draft
    ): Draft {
        return x.copy(delivery = today())
    }

    /**
     * Takes tomorrow as a parameter instead of recomputing it, so the stored value equals the one
     * the chip compares against.
     */
    private fun withTomorrow(
        x: Draft,
        tomorrow: String
    ): Draft {
        return x.copy(delivery = tomorrow)
    }

    private fun withPickedDay(
        x: Draft,
        v: String
    ): Draft {
        return x.copy(delivery = v)
    }
}
