/*
 * Tests of the first-run privacy consent dialog, with the app launched as not yet agreed. Links in
 * the dialog text open the privacy and terms pages, and coming back shows the dialog again.
 * Agreeing hides the dialog and stores consent that a later launch honours. Disagreeing finishes
 * the activity.
 */
package com.priberio.engking

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.priberio.engking.datastore.LocalPrivacyConsent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Native graphics, so that text is measured and the link taps land on the links.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsentTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val title = "用户隐私协议与服务条款"

    /** Taps the link text inside the dialog's ClickableText. */
    private fun tapLink(link: String) {
        // The link is only part of the text node, so a tap at the node's center could miss it. The
        // tap has to land on the link's own characters.
        val node = rule.onNodeWithText(link, substring = true)
        val text = node.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        val layouts = mutableListOf<TextLayoutResult>()
        // This semantics action fills the list with the text's layout. Under native graphics the
        // layout holds real glyph positions.
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // indexOf gives where the link starts in the whole text, and one more moves inside its
        // opening bracket. Example: a link starting at index 12 taps the box of character 13. A
        // link that is missing gives -1 + 1 = 0, the first character.
        val box = layouts.first().getBoundingBox(text.indexOf(link) + 1)
        node.performTouchInput { click(box.center) }
    }

    @Test fun linksOpenThePoliciesAndConsentIsKeptAcrossRestarts() {
        val scenario = launchApp(agreed = false)
        tapLink("《隐私协议》")
        rule.onNodeWithText("隐私政策").assertIsDisplayed()
        // While a policy page shows, the dialog title is not in the tree at all.
        assertTrue(rule.onAllNodesWithTextCount(title) == 0)
        // Clicking the first clickable node on the policy page is expected to bring back the
        // dialog.
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNodeWithText(title).assertIsDisplayed()

        tapLink("《服务条款》")
        rule.onNodeWithText("Terms of Service").assertIsDisplayed()
        rule.onNodeWithText("英语王服务条款", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()

        rule.onNodeWithText("同意").performClick()
        // Waits up to five seconds for the dialog to leave the tree, instead of asserting at once.
        rule.waitUntil(5_000) { rule.onAllNodesWithTextCount(title) == 0 }
        assertTrue(runBlocking { LocalPrivacyConsent.hasAgreed(context) })
        scenario.close()

        // Launched without launchApp, so the only thing keeping the dialog away is the consent
        // stored above.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("首页").assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithTextCount(title))
    }

    @Test fun disagreeFinishesTheActivity() {
        val scenario = launchApp(agreed = false)
        rule.onNodeWithText("不同意并退出").performClick()
        rule.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    /**
     * Counts matches instead of asserting on one node, so zero is a valid result where
     * onNodeWithText would throw.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
