package com.prirovan.depo.ui

import androidx.compose.runtime.MutableState
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.Session
import com.prirovan.depo.net.Status

// Checks the URL and, if a server answers there, starts using it.
suspend fun checkServer(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    url: MutableState<String>,
) {
    busy.value = true
    err.value = null
    // The same normalized value is probed, compared and stored.
    val u = Session.normalize(url.value)
    try {
        val st = seen(Api.status(u))
        // Re-checking the server already in use keeps its session.
        if (u != Session.server) {
            Session.useServer(u)
            // Switching servers drops the old session.
            Session.clear()
        }
        // A blank company in the status leaves the stored one unchanged.
        if (st.company.isNotBlank()) Session.company = st.company
        onClose()
    } catch (e: ApiException) {
        // A 404 means there is no Depo server at this address.
        err.value = if (e.code == 404) "Bu adreste Depo sunucusu yok" else e.message
    }
    busy.value = false
}

/** Sunucunun duyurduğu uygulama sürümü yüklü olandan yeniyse Home'da güncelleme çıkar. */
fun seen(st: Status): Status {
    Session.update = st.app?.takeIf { it.versionCode > Session.appVersion }
    return st
}
