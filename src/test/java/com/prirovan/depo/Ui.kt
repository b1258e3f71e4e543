package com.prirovan.depo

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.prirovan.depo.ui.Vm

// Test helpers: find by visible text or field label, scroll to it, then act.
private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }
fun ComposeTestRule.click(text: String) {
    // A lazy list composes only what is on screen: scroll it to the text first.
    shows(text)
    onNodeWithText(text).scrolled().performClick()
}
/** The last of several nodes with this text: the one in the sheet or dialog on top. */
fun ComposeTestRule.clickLast(text: String) = onAllNodesWithText(text).onLast().performClick()
fun ComposeTestRule.clickIcon(desc: String) = onNodeWithContentDescription(desc).performClick()
fun ComposeTestRule.type(label: String, text: String) {
    shows(label)
    onNode(hasSetTextAction() and hasText(label)).scrolled().performTextReplacement(text)
}
/** Whether the text is on screen, scrolling a lazy list to it where needed. */
fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
fun ComposeTestRule.waitShows(text: String) = waitUntil(10_000) { shows(text) }

/** The app's own view model, as App() gets it from the activity. */
val AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.vm: Vm
    get() = ViewModelProvider(activity)[Vm::class.java]

/**
 * Robolectric gives each test a new Application, but these statics keep the first one's: the view model factory
 * (and with it the old files dir) and FileProvider's roots. Clear them before each test, before the activity starts.
 */
class Fresh : TestWatcher() {
    override fun starting(d: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        GmsBarcodeScanning.queue.clear()
    }
}
