/*
 * Shows one chip per category in vm.s.cats plus a "+ Yeni" chip, and keeps cat and newCat
 * exclusive. Picking a category clears newCat, while picking "+ Yeni" sets newCat and empties cat.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProductSheetCategoryChips(
    private val vm: Vm,
    private val cat: MutableState<String>,
    private val newCat: MutableState<Boolean>
) {
    @Composable
    fun FlowRowScope.Content() {
        vm.s.cats.forEach { c ->
            Chip(c, selected = cat.value == c, onClick = { cat.value = c; newCat.value = false })
        }
        Chip("+ Yeni", selected = newCat.value, onClick = { newCat.value = true; cat.value = "" })
    }
}
