package com.prirovan.depo.ui

import androidx.compose.runtime.MutableState
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.LoginReq
import com.prirovan.depo.net.Session

// Signs in; on failure the error is shown and the password field is cleared.
suspend fun submitLogin(
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    uname: MutableState<String>,
    pw: MutableState<String>,
) {
    busy.value = true
    err.value = null
    try {
        val req = LoginReq(uname.value, pw.value, Session.device)
        Session.signedIn(Api.login(req))
    } catch (e: ApiException) {
        err.value = e.message
        // Only the password is cleared, so a retry keeps the typed username and needs just the
        // password.
        pw.value = ""
    }
    busy.value = false
}
