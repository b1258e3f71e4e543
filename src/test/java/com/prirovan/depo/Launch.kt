/*
 * Renders the first screen of MainActivity in a 400 × 800 dp window with native graphics, and
 * writes the image to target/screenshots/home.png relative to the working directory.
 */
package com.prirovan.depo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (not part of the test run): opens MainActivity and saves its first screen as a PNG. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun start() {
        rule.waitForIdle()
        // Every window view is drawn, so dialogs or popups over the activity also appear in the
        // image.
        val windows = WindowManagerGlobal.getInstance().windowViews
        // The image takes its size from the first window in the list.
        val shot = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        // Each view is shifted by its position on screen before it is drawn onto the same bitmap.
        for (v in windows) Canvas(shot).apply { val xy = IntArray(2).also(v::getLocationOnScreen); translate(xy[0].toFloat(), xy[1].toFloat()); v.draw(this) }
        File("target/screenshots").mkdirs()
        File("target/screenshots/home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
