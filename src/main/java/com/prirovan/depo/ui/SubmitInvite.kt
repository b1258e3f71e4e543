package com.prirovan.depo.ui

import androidx.compose.runtime.MutableState
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.Session

// Accepts the invite with the chosen password, signs in and drops the invite token.
suspend fun submitInvite(
    token: String,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    pw: MutableState<String>,
) {
    busy.value = true
    err.value = null
    try {
        val res = Api.acceptInvite(token, pw.value)
        Session.signedIn(res)
        // The token is dropped only after sign-in succeeds; if acceptInvite throws, it stays, so
        // the user can retry.
        Session.invite = null
    } catch (e: ApiException) {
        err.value = e.message
    }
    busy.value = false
}
