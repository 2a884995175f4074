package com.priberio.engking

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.parse.ParseUser
import com.priberio.engking.datastore.LocalPrivacyConsent
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.datastore.usageStatsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val phone = "137" + (10_000_000 + (Math.random() * 89_999_999).toInt())

    @Before fun loggedIn() {
        resetStores()
        ParseUser.logOut()
        ParseUser().apply { username = phone; setPassword("pw123456"); put("phoneNumber", phone) }.signUp()
    }

    /** The first event of each payload the server kept for this phone, oldest first. */
    private fun events() = StandIn.find("LearningSummary", JSONObject().put("phone", phone)).let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it).getJSONObject("payload").getJSONArray("data").getJSONObject(0) }
    }

    /** Lets the screens recompose and their uploads run until the server holds [count] events. */
    private fun awaitEvents(count: Int) {
        val end = System.currentTimeMillis() + 15_000
        while (events().size < count && System.currentTimeMillis() < end) { rule.waitForIdle(); Thread.sleep(200) }
    }

    private fun todaySeconds(seconds: Int) = runBlocking {
        context.usageStatsStore.edit { LocalUsageStats.ensureDayState(it); it[LocalUsageStats.TODAY_SECONDS_KEY] = seconds }
    }

    private fun baseline() = runBlocking { context.usageStatsStore.data.first()[LocalUsageStats.LAST_UPLOAD_TODAY_SECONDS_KEY] }

    private fun upload(force: Boolean = false) = runOffMain { LocalUsageStats.uploadLearningSummaryIfNeeded(context, force) }

    @Test fun summarySendsTheDeltaAndBaselinesFollowOnlyASuccess() {
        launchApp().close()
        todaySeconds(90)
        // No answer in time: no baseline (the frozen server may still keep the payload when it wakes).
        withServerDown { upload() }
        assertNull(baseline())

        upload()
        assertEquals(90, events().last().getInt("duration"))
        assertEquals("tts_page_read", events().last().getString("eventType"))
        assertEquals(90, baseline())

        // Within two minutes of the last upload nothing is sent, unless forced; forced sends what is new.
        todaySeconds(150)
        val sent = events().size
        upload()
        assertEquals(sent, events().size)
        assertEquals(90, baseline())
        upload(force = true)
        assertEquals(sent + 1, events().size)
        assertEquals(60, events().last().getInt("duration"))
        assertEquals(150, baseline())
    }

    @Test fun aNewDayIsCountedFromZero() {
        runBlocking { LocalPrivacyConsent.saveAgreed(context, true) }
        // Counters of an earlier day, that no record call has reset yet, are not sent as today's.
        runBlocking { context.usageStatsStore.edit { it[LocalUsageStats.TODAY_DATE_KEY] = "2000-01-01"; it[LocalUsageStats.TODAY_SECONDS_KEY] = 300 } }
        upload(force = true)
        assertEquals(0, events().size)

        // An earlier day's upload baseline, above today's seconds, does not hold today's back.
        runBlocking { context.usageStatsStore.edit { it[LocalUsageStats.LAST_UPLOAD_DATE_KEY] = "2000-01-01"; it[LocalUsageStats.LAST_UPLOAD_TODAY_SECONDS_KEY] = 500 } }
        todaySeconds(90)
        upload()
        assertEquals(90, events().single().getInt("duration"))
    }

    @Test fun eachRouteIsSentAsAScreenViewOnceConsentIsGiven() {
        launchApp(agreed = false)
        rule.waitForIdle()
        Thread.sleep(1_000)
        assertEquals(0, events().size)

        rule.onNodeWithText("同意").performClick()
        awaitEvents(1)
        rule.onNodeWithText("我").performClick()
        awaitEvents(2)
        assertEquals(listOf("screen_view" to "Home", "screen_view" to "My"), events().map { it.getString("eventType") to it.getString("screen") })
    }
}
