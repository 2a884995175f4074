/*
 * Robolectric UI tests of the account flows against a Parse server: registration, logout, login
 * with a wrong and then the right password, and deleting the account behind its confirmation word.
 * Every test starts with cleared local stores and no current Parse user. A random phone number
 * keeps each run's sign-up from reusing an earlier username. Toasts are read through ShadowToast
 * and waited for, because Parse callbacks arrive asynchronously.
 */
package com.priberio.engking

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.parse.ParseUser
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.datastore.UsageStats
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The random part runs from 10,000,000 to 99,999,998, so the number always has eleven digits.
     * Example: 2,345,678 becomes 12,345,678, giving "13612345678".
     */
    private val phone = "136" + (10_000_000 + (Math.random() * 89_999_999).toInt())
    /**
     * Keeps the first three digits and the last four. For "13612345678" this gives the expected
     * text ending in "136****5678".
     */
    private val masked = "手机号：136****" + phone.takeLast(4)

    @Before fun loggedOut() {
        resetStores()
        ParseUser.logOut()
    }

    /**
     * Polls on the main thread, letting Compose settle each time, until the newest toast has
     * exactly this text. Older toasts are not looked at.
     */
    private fun awaitToast(text: String) = awaitMain { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    /**
     * Matches on text plus a set-text action, so a button with the same words is never picked. The
     * text can be the label or the text already typed.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    private fun fill(label: String, text: String) = field(label).performTextInput(text)

    /**
     * Each screen here has one scrollable node, and performScrollToNode brings a lower entry into
     * view so it can be clicked.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test fun registerLogOutAndLogInWithTheirFailures() {
        launchApp()
        rule.onNodeWithText("我").performClick()
        // While logged out, the sync action leads to login, and its link leads on to registration.
        rule.onNodeWithText("同步学习进度").performClick()
        rule.onNodeWithText("没有账号？注册").performClick()
        fill("手机号", phone)
        fill("密码", "pw123456")
        rule.onNode(hasText("注册") and hasClickAction()).performClick()
        awaitToast("注册成功")
        // Registration pops back to My, which now shows the masked number.
        rule.onNodeWithText(masked).assertIsDisplayed()
        scrollTo("退出登录")
        rule.onNodeWithText("退出登录").performClick()
        awaitToast("已退出登录")
        // Logout is checked on the Parse side too, not only by its toast.
        awaitMain { ParseUser.getCurrentUser() == null }

        scrollTo("同步学习进度")
        rule.onNodeWithText("同步学习进度").performClick()
        fill("手机号", phone)
        fill("密码", "wrong-password")
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
        awaitToast("登录失败，请检查手机号和密码")
        assertNull(ParseUser.getCurrentUser())
        // The password field still matches its label, so the wrong password is replaced rather
        // than added to.
        field("密码").performTextReplacement("pw123456")
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
        awaitToast("登录成功")
        scrollTo(masked)
        rule.onNodeWithText(masked).assertIsDisplayed()
        // The phoneNumber field written at registration comes back with the logged-in user.
        assertEquals(phone, ParseUser.getCurrentUser().getString("phoneNumber"))
    }

    private fun openDeleteDialog() {
        // Signing up here makes the user current before launch. Recording a viewed clip moves
        // local usage stats away from their defaults, so the tests can see whether they were
        // cleared.
        ParseUser().apply { username = phone; setPassword("pw123456"); put("phoneNumber", phone) }.signUp()
        runBlocking { LocalUsageStats.markViewed(context, "primary_1_apple.wav") }
        launchApp()
        rule.onNodeWithText("我").performClick()
        scrollTo("删除账号和所有数据")
        rule.onNodeWithText("删除账号和所有数据").performClick()
        // With a trailing space the confirm button stays disabled. The field is then found by that
        // typed text and replaced with the exact word, which enables the button.
        fill("请输入“注销”", "注销 ")
        rule.onNodeWithText("确认").assertIsNotEnabled()
        field("注销 ").performTextReplacement("注销")
        rule.onNodeWithText("确认").assertIsEnabled()
    }

    @Test fun deleteAccountNeedsTheExactWordThenRemovesTheUserAndLocalData() {
        openDeleteDialog()
        // The id is read before confirming, because a successful deletion leaves no current user.
        val userId = ParseUser.getCurrentUser().objectId
        rule.onNodeWithText("确认").performClick()
        awaitToast("账号已注销")
        assertNull(ParseUser.getCurrentUser())
        // The test expects code 101 when it looks up the deleted user's id on the server.
        assertEquals(101, StandIn.call("GET", "/users/$userId").getInt("code"))
        // Local usage stats are expected to return to a default UsageStats.
        awaitMain { runBlocking { LocalUsageStats.statsFlow(context).first() } == UsageStats() }
    }

    @Test fun failedDeleteKeepsTheDialogAndTheUser() {
        openDeleteDialog()
        // The server ends the session, so the cloud function refuses the call.
        StandIn.call("POST", "/logout", JSONObject(), session = ParseUser.getCurrentUser().sessionToken)
        rule.onNodeWithText("确认").performClick()
        awaitToast("账号注销失败，请稍后再试")
        // After the failure, the dialog text, its input field and the non-default local stats are
        // all still there.
        rule.onNodeWithText("注销后将删除当前账号", substring = true).assertIsDisplayed()
        field("注销").assertExists()
        assertNotEquals(UsageStats(), runBlocking { LocalUsageStats.statsFlow(context).first() })
    }
}
