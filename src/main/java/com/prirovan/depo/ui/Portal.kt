/*
 * One shared snapshot-state list of keyed composable entries, whose readers recompose when it
 * changes.
 */
package com.prirovan.depo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf

object Portal {
    val items = mutableStateListOf<Entry>()

    class Entry(val key: Any, val content: State<@Composable () -> Unit>)
}
