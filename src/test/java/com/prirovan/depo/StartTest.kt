package com.prirovan.depo

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirovan.depo.net.Session
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alone in its class, so no earlier test's activity shares its JVM: after one, Home at times stopped recomposing under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val server = TestServer("5", "1.5", "http://127.0.0.1/depo.apk")

    @After fun stop() = server.close()

    @Test fun signedInStartShowsNewerVersionOnHome() {
        Session.init(ApplicationProvider.getApplicationContext<Context>()); server.signInAdmin()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitShows("Yeni sürüm var: 1.5 · indirmek için dokun")
    }
}
