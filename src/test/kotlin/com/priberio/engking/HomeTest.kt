/*
 * Home-screen tests of which clips are listed. The chosen goal and scope filter the clips and
 * survive a restart. Clips already viewed are skipped until every clip in the pool has been
 * viewed, and then all of them show again. A goal with no matching sentences shows a placeholder
 * instead.
 */
package com.priberio.engking

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.priberio.engking.datastore.LocalLearningPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Clearing the stores first makes goal, scope and viewed lists start from their defaults.
     */
    @Before fun fresh() = resetStores()

    @Test fun goalAndScopePickTheClipsFilteredAndKeptAcrossRestarts() {
        val scenario = launchApp()
        // The first part of the pair is compared with tag lines, and the second part is searched
        // for subtitle text.
        val (primaryTags, primarySubtitles) = rule.pages()
        assertEquals(setOf("小学词  apple  · 小学池", "小学词  book  · 小学池"), primaryTags)
        // The clip whose subtitle is a template sentence and the one with a built-in sensitive word never show.
        assertTrue(primarySubtitles.any { "apple（苹果）" in it })
        assertFalse(primarySubtitles.any { "This word is" in it || "VPN" in it })

        // Selecting 四级 lists only its two phrases. Selecting 全部 then lists all four clips, each
        // with the 四级 pool label.
        rule.onNodeWithText("四级").performClick()
        assertEquals(setOf("四级词  take off  · 四级池", "四级词  abandon  · 四级池"), rule.pages().first)
        rule.onNodeWithText("全部").performClick()
        assertEquals(
            setOf("小学词  apple  · 四级池", "小学词  book  · 四级池", "四级词  take off  · 四级池", "四级词  abandon  · 四级池"),
            rule.pages().first
        )

        scenario.close()
        launchApp()
        // After a restart, the chip is still selected and the same four clips are listed.
        rule.onNodeWithText("四级").assertIsSelected()
        assertEquals(4, rule.pages().first.size)
    }

    @Test fun viewedClipsAreSkippedUntilAllWereViewed() {
        // Marking apple as viewed in the primary_new list leaves only book on screen.
        runBlocking { LocalLearningPrefs.markViewed(context, "primary_new", "primary_1_apple.wav") }
        val scenario = launchApp()
        assertEquals(setOf("小学词  book  · 小学池"), rule.pages().first)
        scenario.close()

        runBlocking { LocalLearningPrefs.markViewed(context, "primary_new", "primary_2_book.wav") }
        launchApp()
        // Everything was viewed: progress starts over and both clips show again.
        assertEquals(setOf("小学词  apple  · 小学池", "小学词  book  · 小学池"), rule.pages().first)
    }

    @Test fun nothingMatchesShowsThePlaceholder() {
        // The stored goal cet6 matches nothing, so the test polls up to ten seconds for the
        // placeholder text.
        runBlocking { LocalLearningPrefs.setSelectedGoalId(context, "cet6") }
        launchApp()
        rule.waitUntil(10_000) { rule.texts(hasText("当前六级严格控词下暂无匹配句子")).isNotEmpty() }
    }
}
