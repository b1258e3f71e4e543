/*
 * Robolectric tests of Session's server address normalization and invite links, and of how Api
 * reports failures against a live TestServer stub: ApiException carries the server's status and
 * message, a 401 clears the token, and code 0 means no HTTP answer came.
 */
package com.prirovan.depo.net

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.prirovan.depo.TestServer
import com.prirovan.depo.signInAdmin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Runs for each test instance, before any Session or Api call.
     */
    init { Session.init(ApplicationProvider.getApplicationContext<Context>()) }

    @Test fun serverAddressesAndInviteLinks() {
        // A bare host with a port gets http and a plain domain gets https; an explicit scheme
        // stays, surrounding spaces and trailing slashes go, and blank input stays blank.
        assertEquals("http://127.0.0.1:8765", Session.normalize(" 127.0.0.1:8765/ "))
        assertEquals("https://depo.firma.com.tr", Session.normalize("depo.firma.com.tr"))
        assertEquals("http://depo.lan", Session.normalize("http://depo.lan//"))
        assertEquals("", Session.normalize("  "))
        Session.invite = null
        // Only a /davet/<code> path sets the invite.
        Session.handleLink(Uri.parse("https://depo.firma.com.tr/baska/ABC"))
        assertNull(Session.invite)
        Session.handleLink(Uri.parse("https://depo.firma.com.tr/davet/ABC123"))
        assertEquals("ABC123", Session.invite)
        Session.invite = null
    }

    @Test fun errorsCarryTheServersMessageAndAnEndedTokenSignsOut() = TestServer().use { srv ->
        srv.signInAdmin()
        // signInAdmin already ran setup, so a second one is refused.
        val e = runCatching { runBlocking { Api.setup(SetupReq("A", "B", "C", "D", "e", "f", "g")) } }.exceptionOrNull() as ApiException
        assertEquals(409 to "Kurulum zaten yapılmış", e.code to e.message)
        // Ends every session of the signed-in user on the server, the current token included.
        runBlocking { Api.logoutAll(Session.user!!.id) }
        // The token is gone on the server: the next call answers 401 and the app signs out.
        assertEquals(401, (runCatching { runBlocking { Api.me() } }.exceptionOrNull() as ApiException).code)
        assertNull(Session.token)
        // Nothing answers on port 1 here, so the call fails without any HTTP status.
        Session.useServer("127.0.0.1:1")
        assertEquals(0, (runCatching { runBlocking { Api.status() } }.exceptionOrNull() as ApiException).code)
    }
}
