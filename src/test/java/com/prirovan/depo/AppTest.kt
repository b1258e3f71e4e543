/*
 * Checks that MainActivity opens on Home with its main actions, and that each bottom tab shows its
 * own empty-state text when there is no data.
 */
package com.prirovan.depo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Fresh is the outer rule, so it runs before the compose rule launches the activity.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHome() {
        rule.onNodeWithText("Depo").assertIsDisplayed()
        rule.onNodeWithText("Yeni satış").assertIsDisplayed()
        rule.onNodeWithText("Mal girişi").assertIsDisplayed()
    }

    @Test fun tabsSwitchScreens() {
        // Each tab is recognised by a text that only its screen shows when there are no products,
        // sales or customers.
        rule.onNodeWithText("Ürünler").performClick()
        rule.onNodeWithText("Henüz ürün yok. + ile ilk ürünü ekle.").assertIsDisplayed()
        rule.onNodeWithText("Satışlar").performClick()
        rule.onNodeWithText("Henüz satış yok. Yeni satış düğmesiyle başla.").assertIsDisplayed()
        rule.onNodeWithText("Müşteriler").performClick()
        rule.onNodeWithText("Ad, telefon, adres, vergi no").assertIsDisplayed()
        rule.onNodeWithText("Özet").performClick()
        rule.onNodeWithText("Stok uyarıları").assertIsDisplayed()
    }
}
