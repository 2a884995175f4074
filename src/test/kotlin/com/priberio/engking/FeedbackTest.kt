/*
 * Tests of the feedback screen opened from My, with a newly signed-up user. Blank input is refused
 * with a toast. A submission is saved as exactly one Feedback row pointing at that user and
 * readable and writable only by them. When the server has already ended the user's session,
 * submitting fails and the form stays open.
 */
package com.priberio.engking

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Prefix 139 followed by eight random digits, for example "13912345678". The random part keeps
     * repeated runs from signing up the same username.
     */
    private val phone = "139" + (10_000_000 + (Math.random() * 89_999_999).toInt())

    @Before fun signUp() {
        ParseUser.logOut()
        // The blocking signUp leaves the new user current before the app launches.
        ParseUser().apply { username = phone; setPassword("pw123456"); put("phoneNumber", phone) }.signUp()
    }

    private fun openFeedback() {
        launchApp()
        rule.onNodeWithText("我").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("意见提交"))
        rule.onNodeWithText("意见提交").performClick()
    }

    @Test fun feedbackFromMyIsSavedWithItsUserAndAcl() {
        openFeedback()
        rule.onNodeWithText("提交").performClick()
        // The blank check shows its toast synchronously in the click, so it is read without
        // waiting.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("你的想法和问题").performTextInput("字幕再大一点")
        rule.onNodeWithText("提交").performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == "提交成功，感谢你的反馈" }

        val userId = ParseUser.getCurrentUser().objectId
        // The row is found by its content and by a Pointer to this user's _User object.
        val rows = StandIn.find("Feedback", JSONObject().put("content", "字幕再大一点").put("user", JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId)))
        assertEquals(1, rows.length())
        assertEquals("英语王", rows.getJSONObject(0).getString("appName"))
        // Comparing the whole ACL as a string means it must hold only this user's read and write
        // entry, with no other entries.
        assertEquals(JSONObject().put(userId, JSONObject().put("read", true).put("write", true)).toString(), rows.getJSONObject(0).getJSONObject("ACL").toString())
    }

    @Test fun refusedFeedbackShowsTheFailure() {
        // The server ends the user's session, so it refuses the save that carries it.
        StandIn.call("POST", "/logout", JSONObject(), session = ParseUser.getCurrentUser().sessionToken)
        openFeedback()
        rule.onNodeWithText("你的想法和问题").performTextInput("x")
        rule.onNodeWithText("提交").performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == "提交失败，请稍后再试" }
        // The field is still present, so a failed submission does not pop the screen.
        rule.onNodeWithText("你的想法和问题").assertExists()
    }
}
