/*
 * Binds a note field in a lazy list item to caller-owned state, writing each edit straight into
 * note.
 */
package com.prirovan.depo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Hızlı giriş listesindeki not alanı. */
@Composable
fun LazyItemScope.QuickInNoteField(note: MutableState<String>) {
  Field(note.value, { note.value = it }, "Not (tedarikçi, irsaliye no…)")
}
