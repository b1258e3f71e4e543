package com.prirovan.depo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.prirovan.depo.net.InviteInfo

// Read-only rows showing the invited username and company.
@Composable
fun ColumnScope.InviteInfoRows(info: InviteInfo) {
    KV("Kullanıcı adın", info.username, mono = true)
    // A blank company shows a dash so the row is never empty.
    KV("Firma", info.company.ifBlank { "—" })
}
