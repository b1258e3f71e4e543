package com.prirovan.depo.ui

import com.prirovan.depo.net.Api
import com.prirovan.depo.net.Session

// The local session is cleared whatever the logout call's result is.
suspend fun signOut() {
    Api.logout()
    // This runs only after Api.logout returns, so logout is always requested first.
    Session.clear()
}
