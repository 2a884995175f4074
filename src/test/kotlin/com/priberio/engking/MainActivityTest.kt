/*
 * Tests that start MainActivity through its own compose rule, so no consent is stored beforehand.
 * The privacy dialog covers home until the user agrees. Hilt supplies the activity's component and
 * its view-model factory. The night configuration gives dark system bars.
 */
package com.priberio.engking

import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import com.priberio.engking.viewModel.EnglishViewModel
import dagger.hilt.EntryPoints
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test and exposes it as rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsPrivacyDialogOverHomeUntilAgreed() {
        rule.onNodeWithText("用户隐私协议与服务条款").assertIsDisplayed()
        rule.onNodeWithText("同意").performClick()
        // Agreeing removes the dialog only after a short delay, so the test polls up to five
        // seconds for the title to disappear.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("用户隐私协议与服务条款").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("首页").assertIsDisplayed()
        rule.onNodeWithText("我").assertIsDisplayed()

        // Hilt's graph is live: the activity's component is SingletonC's ActivityC, and the view
        // models that App() takes come from Hilt's factory, which holds EnglishViewModel's key.
        val activity = rule.activity
        assertTrue(activity.generatedComponent() is LearnEnglishApp_HiltComponents.ActivityC)
        val keys = EntryPoints.get(activity, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint::class.java).getViewModelKeys()
        assertTrue(keys.containsKey(EnglishViewModel::class.java))
        assertTrue(activity.defaultViewModelProviderFactory is HiltViewModelFactory)
    }

    /**
     * Runs the test under the night resource qualifier, so the app's dark colors apply.
     */
    @Config(qualifiers = "night")
    @Test fun darkThemeGivesDarkBarsForItsLightIcons() {
        rule.waitForIdle()
        val window = rule.activity.window
        // The status-bar icons must not be the dark variant, so isAppearanceLightStatusBars has to
        // be false.
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        // Both bar colors must have luminance below 0.5, dark enough behind light icons.
        assertTrue(Color.luminance(window.statusBarColor) < 0.5f)
        assertTrue(Color.luminance(window.navigationBarColor) < 0.5f)
    }
}
