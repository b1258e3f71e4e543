/*
 * Builds the header item of the quick goods-in list, so Content must be called inside a lazy
 * list's item scope. Tapping a location chip writes that location into vm.quickLoc; the scan
 * button hands the context and view model to scanLoop. The manual-pick button only sets the shared
 * pick flag, so the caller reading pick decides what opens.
 */
package com.prirovan.depo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirovan.depo.data.LOCS
import com.prirovan.depo.data.locName

/**
 * Hızlı mal kabul ekranının üst kısmı: malın gireceği yer seçilir, tarama başlatılır,
 * barkodsuz ürün seçilebilir ve okutulanların özeti gösterilir.
 */
class QuickInItem(
   private val c: Context,
   private val vm: Vm,
   private val total: Int,
   private val pick: MutableState<Boolean>,
) {
   @Composable
   internal fun LazyItemScope.Content() {
      Text(
         "Mal nereye giriyor?",
         Modifier.padding(start = 4.dp, bottom = 6.dp),
         style = T.small,
      )
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
         LOCS.forEach { s ->
            val n = locName(s)
            val sel = vm.quickLoc == s
            // Remembering the lambda keyed on vm and s keeps one click handler per location across
            // recompositions instead of making a new one each time.
            val oc = remember(vm, s) { { vm.quickLoc = s } }
            Chip(n, sel, onClick = oc)
         }
      }
      Spacer(Modifier.height(14.dp))
      // The scan loop is started with the constructor's context and view model; this item keeps no
      // scan state of its own.
      Btn("Okutmaya başla", Modifier.fillMaxWidth().height(64.dp), Icons.Rounded.QrCodeScanner, onClick = { scanLoop(c, vm) })
      Text(
         "Her okuttuğunda ürün 1 adet artar ve tarayıcı kendiliğinden tekrar açılır. 10 tane geldiyse 10 kez okut ya da bir kez okutup adedi aşağıdan değiştir. Bitince telefonun geri tuşuna bas.",
         Modifier.padding(start = 4.dp, top = 8.dp),
         style = T.small,
      )
      Spacer(Modifier.height(8.dp))
      Btn("Barkodsuz ürün seç", Modifier.fillMaxWidth(), Icons.Rounded.Search, variant = 1, onClick = { pick.value = true })
      // Kind count comes from vm.quick.size, while the unit count is the total passed into the
      // constructor, shown without being recomputed here.
      if (vm.quick.isNotEmpty()) {
         Section("Okutulanlar (${vm.quick.size} çeşit, $total adet)")
      } else Empty("Henüz bir şey okutulmadı.")
   }
}
