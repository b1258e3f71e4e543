/*
 * Drives the sign-up, sign-in and invitation flows of MainActivity against a local TestServer, and
 * calls Api directly to check audit paging and role checks. Session holds process-wide state:
 * tests point it at the server with useServer and set the signed-in user with signedIn. stop()
 * clears the invite and update fields, which would otherwise carry over into the next test.
 * Several tests prepare the server with the app's own Api calls before they launch the activity,
 * so the UI starts against a company that is already set up.
 */
package com.prirovan.depo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.LoginReq
import com.prirovan.depo.net.NewUserReq
import com.prirovan.depo.net.Session
import com.prirovan.depo.net.SetupReq
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 makes Fresh the outer rule, so it wraps the compose rule and runs before it.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    /**
     * An empty compose rule launches nothing, so each test starts MainActivity itself after it has
     * set up Session or the server.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private var server = TestServer("5", "1.5", "http://127.0.0.1/depo.apk")

    @After fun stop() { server.close(); Session.invite = null; Session.update = null }

    /**
     * Waits up to 10 000 ms for state that is set by the Api calls the UI starts.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000, what)

    /** The app's own calls, to prepare the server: setup as admin "ali" / "gizli1". */
    private fun setupAdmin() = runBlocking {
        Session.init(ctx); Session.useServer(server.address)
        Api.setup(SetupReq("Beyaz Eşya AŞ", "Merkez", "BEA", "Ali Veli", "ali", "gizli1", "test"))
    }

    @Test fun firstSetupThenLoginAndTokenCall() {
        ActivityScenario.launch(MainActivity::class.java)
        Session.useServer("127.0.0.1:1")
        rule.clickIcon("Hesap")
        rule.type("Sunucu adresi", server.address)
        rule.click("Bağlan")
        waitFor { Session.server == "http://${server.address}" }
        rule.waitShows("İlk kurulum")
        // The series is typed in lowercase, and the assertion below expects the branch to carry it
        // as BEA.
        rule.type("Firma adı", "Beyaz Eşya AŞ"); rule.type("Belge serisi (3 harf)", "bea")
        rule.type("Adın soyadın", "Ali Veli"); rule.type("Kullanıcı adı", "ali"); rule.type("Şifre", "gizli1")
        rule.click("Kurulumu tamamla")
        // Signed in, and /me (a call that needs the token) filled the branches.
        waitFor { Session.branches.isNotEmpty() }
        assertEquals("BEA", Session.branches.single().series)
        rule.click("Çıkış yap")
        waitFor { Session.user == null }
        rule.waitShows("Giriş yap")
        rule.type("Kullanıcı adı", "ali"); rule.type("Şifre", "gizli1")
        rule.click("Giriş yap")
        waitFor { Session.user?.isAdmin == true }
        // Back on Home: the admin's icons and the server's newer app version.
        rule.clickIcon("Geri")
        rule.onNodeWithContentDescription("Raporlar").assertIsDisplayed()
        rule.onNodeWithText("Yeni sürüm var: 1.5 · indirmek için dokun").assertIsDisplayed()
    }

    @Test fun wrongPasswordShowsServerErrorAndKeepsUsername() {
        setupAdmin()
        ActivityScenario.launch(MainActivity::class.java)
        rule.clickIcon("Hesap")
        rule.waitShows("Giriş yap")
        rule.type("Kullanıcı adı", "ali"); rule.type("Şifre", "yanlis")
        rule.click("Giriş yap")
        rule.waitShows("Kullanıcı adı ya da şifre yanlış")
        // Matches the editable node that has both the field label and the value ali, which shows
        // the username stayed after the failed login.
        rule.onNode(hasSetTextAction() and hasText("Kullanıcı adı") and hasText("ali")).assertIsDisplayed()
        assertEquals(null, Session.user)
    }

    @Test fun inviteLinkAcceptedThenLogin() {
        val admin = setupAdmin()
        val url = runBlocking {
            Session.signedIn(admin)
            val u = Api.addUser(NewUserReq("Ayşe Kaya", "ayse", "sales"))
            // Clearing the session after getting the link makes the activity start signed out, so
            // only the invite can sign this user in.
            Api.invite(u.id).url.also { Session.clear() }
        }
        // The invite URL arrives as an ACTION_VIEW intent aimed at MainActivity, as a tapped link
        // would.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(ctx, MainActivity::class.java))
        rule.clickIcon("Hesap")
        rule.waitShows("ayse")
        rule.type("Şifre belirle", "yeni123")
        rule.click("Şifreyi kaydet ve gir")
        // Session.invite returning to null shows that the invitation was used up, not just that a
        // user signed in.
        waitFor { Session.user?.username == "ayse" && Session.invite == null }
        runBlocking { Api.logout(); Session.clear() }
        // A fresh login over the API with the new password shows that the server stored it.
        assertEquals("ayse", runBlocking { Api.login(LoginReq("ayse", "yeni123", "test")) }.user.username)
    }

    @Test fun nonAdminGets403AndAuditPages() = runBlocking {
        Session.signedIn(setupAdmin())
        Api.addUser(NewUserReq("Can", "can", "stock", password = "can1"))
        // Setup, user.add and 55 logins give more audit rows than the 50 returned per page, so
        // paging is exercised.
        repeat(55) { Api.login(LoginReq("ali", "gizli1", "test")) }
        val first = Api.audit()
        assertEquals(50, first.size)
        // Rows come newest first, so each id is larger than the one after it.
        assertTrue(first.zipWithNext().all { (a, b) -> a.id > b.id })
        // The next page starts after the last id already seen; its tail holds the oldest actions,
        // user.add and then setup.
        val rest = Api.audit(first.last().id)
        assertEquals(listOf("user.add", "setup"), rest.takeLast(2).map { it.action })
        // Asking for rows older than the oldest one returns an empty list.
        assertEquals(emptyList<Any>(), Api.audit(rest.last().id))
        // The user with role stock signs in and is refused the user list with HTTP 403.
        Session.signedIn(Api.login(LoginReq("can", "can1", "test")))
        val e = runCatching { Api.users() }.exceptionOrNull() as ApiException
        assertEquals(403, e.code)
    }
}
