package com.prirovan.depo.ui

/** Okutulan ürünün adedini bir azaltır. */
class QuickInDecrement(
   private val vm: Vm,
   private val pid: String,
) : () -> Unit {
   override fun invoke() {
      // Sends a delta of -1, not a new count.
      vm.quickAdd(pid, -1)
   }
}
