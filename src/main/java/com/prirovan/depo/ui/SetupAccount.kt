/*
 * Sends the account setup form to the server, records the returned sign-in, and reports progress
 * and errors through caller-owned state.
 */
package com.prirovan.depo.ui

import androidx.compose.runtime.MutableState
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.Session
import com.prirovan.depo.net.SetupReq

suspend fun setupAccount(
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    company: MutableState<String>,
    branch: MutableState<String>,
    series: MutableState<String>,
    name: MutableState<String>,
    uname: MutableState<String>,
    pw: MutableState<String>,
) {
    busy.value = true
    // The previous error is cleared before the request.
    err.value = null
    try {
        // Company, branch and name are trimmed, while series, username and password are sent as
        // typed.
        Session.signedIn(Api.setup(SetupReq(
            company.value.trim(), branch.value.trim(), series.value, name.value.trim(), uname.value, pw.value, Session.device,
        )))
    } catch (ex: ApiException) {
        // Only an ApiException is caught, and its message goes to err for display.
        err.value = ex.message
    }
    busy.value = false
}
