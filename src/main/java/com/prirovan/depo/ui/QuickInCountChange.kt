package com.prirovan.depo.ui

import androidx.compose.runtime.MutableState

/**
 * Elle girilen adedi en fazla 4 rakama süzer ve eski adet ile farkı ürüne ekler.
 */
class QuickInCountChange(
   private val txt: MutableState<String>,
   private val vm: Vm,
   private val pid: String,
   private val n: Int,
) : (String) -> Unit {
   override fun invoke(it: String) {
      // Four digits cap the value at 9999, e.g. "12a345" becomes "1234".
      txt.value = it.filter(Character::isDigit).take(4)
      // An empty field adds nothing; going from 3 to 7 adds 4.
      txt.value.toIntOrNull()?.let { v -> vm.quickAdd(pid, v - n) }
   }
}
