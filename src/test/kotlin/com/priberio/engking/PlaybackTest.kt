/*
 * Robolectric tests of the first page's playback and of the usage counters it feeds. Each test
 * starts from reset stores and launches MainActivity through launchApp. The tests find the
 * PlayerView by walking the view tree and read the counters as one snapshot of LocalUsageStats'
 * flow. One test ties the played file to a slice of media.pak and checks that taps pause and
 * resume playback. One steps the Compose clock by hand to count time and views. One checks that
 * without consent nothing is recorded or shown.
 */
package com.priberio.engking

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import com.priberio.engking.datastore.LocalLearningPrefs
import com.priberio.engking.datastore.LocalUsageStats
import com.priberio.engking.datastore.UsageStats
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * The empty rule launches no activity; it attaches to whatever Compose hierarchy the
     * ActivityScenario launched by the test puts on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test, so counters start at zero and checks such as todayPauseToggles == 1
     * see only this test's taps.
     */
    @Before fun fresh() = resetStores()

    /**
     * Depth-first search that returns the view itself if it is a PlayerView, otherwise the first
     * hit among its children in child order; a leaf that is not a ViewGroup gives null.
     */
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).playerView() } }

    /**
     * The clickable node whose text contains 池, which is the page's tag line; as a getter it
     * queries the current tree on every use.
     */
    private val page get() = rule.onNode(hasClickAction() and hasText("池", substring = true))

    /**
     * Takes only the first emission, a one-off read; waitUntil calls it repeatedly because the
     * counters are written asynchronously.
     */
    private fun stats() = runBlocking { LocalUsageStats.statsFlow(context).first() }

    @Test fun firstPagePlaysTheClipExtractedFromThePakAndATapPausesIt() {
        val scenario = launchApp()
        rule.waitUntil(10_000) { page.isDisplayedOrNull() }
        scenario.onActivity { activity ->
            val player = activity.window.decorView.playerView()!!.player!!
            // The media item's URI points at a local file, whose name is also the key into
            // audio.json.
            val file = File(player.currentMediaItem!!.localConfiguration!!.uri.path!!)
            val entry = JSONObject(activity.assets.open("audio.json").reader().readText()).getJSONObject("files").getJSONObject(file.name)
            val pak = activity.assets.open("media.pak").readBytes()
            val offset = entry.getInt("offset")
            // The file must equal pak[offset, offset + length); for example, offset 100 with
            // length 50 compares bytes 100 to 149.
            assertArrayEquals(pak.copyOfRange(offset, offset + entry.getInt("length")), file.readBytes())
            assertTrue(player.playWhenReady)
            // The clip's subtitle goes to the player, and the subtitle layer lets the picture show.
            assertTrue(File(player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.path!!).readText().startsWith("WEBVTT"))
            // An alpha of 0 means the subtitle view's background is fully transparent.
            assertEquals(0, Color.alpha((activity.window.decorView.playerView()!!.subtitleView!!.background as ColorDrawable).color))
        }
        page.performClick()
        rule.onNodeWithContentDescription("Play").assertIsDisplayed()
        // The tap on the page clears playWhenReady on the same player that the page drives.
        scenario.onActivity { assertFalse(it.window.decorView.playerView()!!.player!!.playWhenReady) }
        rule.waitUntil(5_000) { stats().todayPauseToggles == 1 }

        // A tap that reaches the player itself resumes it, and the page follows: the icon goes.
        scenario.onActivity { it.window.decorView.playerView()!!.performClick() }
        rule.onNodeWithContentDescription("Play").assertDoesNotExist()
        scenario.onActivity { assertTrue(it.window.decorView.playerView()!!.player!!.playWhenReady) }
        rule.waitUntil(5_000) { stats().todayPlayToggles == 1 }
    }

    @Test fun playbackCountsTimeViewsAndTheViewedClip() {
        // With autoAdvance off, the Compose clock moves only when the test advances it, so the
        // page's ticks happen exactly when the test decides.
        rule.mainClock.autoAdvance = false
        launchApp()
        // Each frame is followed by a short real sleep so that launch work off the clock can
        // finish before the page appears.
        while (!page.isDisplayedOrNull()) { rule.mainClock.advanceTimeByFrame(); Thread.sleep(10) }
        // Six one-second ticks on the page's clock, each a real second apart.
        repeat(6) { rule.mainClock.advanceTimeBy(1_000); Thread.sleep(1_000) }
        rule.mainClock.advanceTimeByFrame()
        // Real time for the last counter writes to reach the store before it is read.
        Thread.sleep(500)

        val stats = stats()
        assertEquals(1, stats.todaySessionStarts)
        assertEquals(1, stats.todayPageViews)
        // No swipe was made, so only the opening page view counts.
        assertEquals(0, stats.todaySwipes)
        assertEquals(1, stats.todayViewedCount)
        assertEquals(1, stats.totalViewedCount)
        assertEquals(1, stats.todayEffectiveViewCount)
        // A range rather than exactly 6 accepts anything from four to six of the six ticks.
        assertTrue("seconds: ${stats.todayUseSeconds}", stats.todayUseSeconds in 4..6)
        assertEquals(1, stats.streakDays)
        // The key is goal_scope, and resetStores chose goal primary and scope new.
        assertEquals(1, runBlocking { LocalLearningPrefs.viewedItemIdsFlow(context, "primary_new").first() }.size)
    }

    /**
     * The record calls are made directly. The stats still equal a default UsageStats afterwards,
     * so every one of the three is ignored without consent.
     */
    @Test fun nothingIsCountedOrPlayedBeforeConsent() {
        launchApp(agreed = false)
        rule.waitForIdle()
        runBlocking {
            LocalUsageStats.recordSessionStart(context)
            LocalUsageStats.recordPageView(context, "primary_1_apple.wav", isSwipe = true)
            LocalUsageStats.markViewed(context, "primary_1_apple.wav")
        }
        assertEquals(UsageStats(), stats())
        assertFalse(page.isDisplayedOrNull())
    }

    /**
     * Turns the assertion's failure into false, so the check can serve as a waitUntil condition or
     * a loop guard.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteraction.isDisplayedOrNull() =
        runCatching { assertIsDisplayed() }.isSuccess
}
