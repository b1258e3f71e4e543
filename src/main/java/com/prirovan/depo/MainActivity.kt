/*
 * Prepares Session, passes launch and new-intent links to it, then shows the Compose App.
 */
package com.prirovan.depo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.prirovan.depo.net.Session
import com.prirovan.depo.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        enableEdgeToEdge()
        Session.init(this)
        // A non-null Bundle means recreation, so skipping it keeps one launch link from being
        // handled twice.
        if (b == null) Session.handleLink(intent?.data)
        setContent { App() }
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); Session.handleLink(intent.data) }
}
