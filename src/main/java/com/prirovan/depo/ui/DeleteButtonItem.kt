/*
 * Adds a full-width delete-customer button to a lazy list, with 20 dp of space above it. Pressing
 * the button only sets a shared flag.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeleteButtonItem(
    private val del: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        Btn("Müşteriyi sil", Modifier.fillMaxWidth(), Icons.Rounded.Delete, 2) {
            // Nothing is deleted here; the change is visible to anything that reads the same
            // state.
            del.value = true
        }
    }
}
