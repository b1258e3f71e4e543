package com.prirovan.depo.ui

/** Okutulan ürünün adedini bir artırır. */
class QuickInIncrement(
   private val vm: Vm,
   private val pid: String,
) : () -> Unit {
   override fun invoke() {
      // Sends a delta, so each scan adds one more.
      vm.quickAdd(pid, 1)
   }
}
