/*
 * Tests of the My screen: usage-stat chips, quick actions and menu entries that lead to their
 * screens, the phone line shown masked or whole, and the profile composable rendering the user it
 * is given. Each test starts logged out with cleared stores. openMy closes any earlier activity,
 * launches a new one and switches to My, so each check begins from a fresh screen.
 */
package com.priberio.engking

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import com.parse.ParseUser
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.datastore.usageStatsStore
import com.priberio.engking.ui.components.User
import com.priberio.engking.ui.components.UserProfileScreen
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun fresh() {
        resetStores()
        ParseUser.logOut()
    }

    /**
     * Kept between openMy calls so the previous scenario is closed before the next launch, leaving
     * one activity running.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun openMy() {
        scenario?.close()
        scenario = launchApp()
        rule.onNodeWithText("我").performClick()
    }

    private fun openMenu(title: String) {
        // Menu entries can sit below the visible area, so each is scrolled into view before it is
        // clicked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
    }

    @Test fun statsChipsShowRecordedUsage() {
        // Two distinct viewed names and 125 seconds for today are written straight into the stores
        // before launch.
        runBlocking {
            LocalUsageStats.markViewed(context, "a")
            LocalUsageStats.markViewed(context, "b")
            context.usageStatsStore.edit { it[LocalUsageStats.TODAY_SECONDS_KEY] = 125 }
        }
        openMy()
        // The test expects 125 seconds to show as 2 minutes and the two names as 2 items, with 1
        // day of use.
        rule.onNodeWithText("2 分钟").assertIsDisplayed()
        rule.onNodeWithText("1 天").assertIsDisplayed()
        rule.onNodeWithText("2 个").assertIsDisplayed()
    }

    @Test fun quickActionsAndMenuNavigate() {
        openMy()
        rule.onNodeWithText("同步学习进度").performClick()
        rule.onNodeWithText("手机号").assertIsDisplayed()
        rule.onNodeWithText("没有账号？注册").assertIsDisplayed()

        openMy()
        openMenu("隐私协议")
        rule.onNodeWithText("隐私政策").assertIsDisplayed()
        openMy()
        openMenu("服务条款")
        rule.onNodeWithText("Terms of Service").assertIsDisplayed()
        openMy()
        openMenu("意见提交")
        rule.onNodeWithText("你的想法和问题").assertIsDisplayed()

        openMy()
        // Going back to the video page lands on home, where the 小学 chip shows.
        rule.onNodeWithText("返回视频页").performClick()
        rule.onNodeWithText("小学").assertIsDisplayed()
    }

    @Test fun phoneIsMaskedUnlessShort() {
        // The random middle part runs from 1000 to 9998, for example "138-4321-5678". The expected
        // text "138****5678" has no dashes, so only the digits are expected to be masked.
        val phone = "138-" + (1000 + (Math.random() * 8999).toInt()) + "-5678"
        ParseUser().apply { username = phone; setPassword("pw123456"); put("phoneNumber", phone) }.signUp()
        openMy()
        rule.onNodeWithText("手机号：138****5678").assertIsDisplayed()

        ParseUser.logOut()
        // A five-digit username from 10000 to 99998 with no phoneNumber field. The expected text
        // shows it unmasked.
        val short = "" + (10_000 + (Math.random() * 89_999).toInt())
        ParseUser().apply { username = short; setPassword("pw123456") }.signUp()
        openMy()
        rule.onNodeWithText("手机号：$short").assertIsDisplayed()
    }

    @Test fun userProfileScreenRendersItsUser() {
        launchApp().onActivity {
            // setContent replaces the activity's whole UI with the profile composable alone.
            it.setContent { UserProfileScreen(User("Bo Li", "Reads every night.", "Hangzhou", "", "")) }
        }
        rule.onNodeWithText("Bo Li").assertIsDisplayed()
        rule.onNodeWithText("Reads every night.").assertIsDisplayed()
        rule.onNodeWithText("Hangzhou").assertIsDisplayed()
    }
}
