/*
 * Drives a password-change form through Compose state passed in by the caller: busy brackets the
 * calls, and err receives any ApiException message.
 */
package com.prirovan.depo.ui

import androidx.compose.runtime.MutableState
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.Session

// Changes the password, stores the returned user, then refreshes the session from Api.me().
suspend fun submitPasswordChange(
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    old: MutableState<String>,
    pw: MutableState<String>,
) {
    busy.value = true
    err.value = null
    try {
        Session.user = Api.changePassword(old.value, pw.value)
        // If this call throws ApiException, Session.user already holds the changed user, but
        // onDone is not called.
        Session.refreshed(Api.me())
        onDone()
    } catch (e: ApiException) {
        err.value = e.message
    }
    busy.value = false
}
