/*
 * Checks the sync of sensitive-word settings from the server and their effect on Home's pages. The
 * test seeds SensitiveConfig and SensitiveWord on the server, launches the app and waits until the
 * stored version or enabled flag matches. It then reads the tag lines with pages(). A second
 * launch with the flag off shows the filtered page again while the stored words stay. A separate
 * test freezes the server and bounds how long syncFromParse takes.
 */
package com.priberio.engking

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.priberio.engking.datastore.LocalLearningPrefs
import com.priberio.engking.datastore.LocalSensitiveConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SensitiveWordsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun syncedWordsAreStoredAndDropClipsWhileEnabled() {
        resetStores()
        runBlocking { LocalLearningPrefs.setSelectedGoalId(context, "cet4") }
        val version = 1 + (Math.random() * 1_000_000).toInt()
        StandIn.replaceAll("SensitiveConfig", JSONObject().put("version", version).put("enabled", true))
        StandIn.replaceAll("SensitiveWord", JSONObject().put("word", "dreams"), JSONObject().put("note", "no word"))

        // Home syncs on start: "Never abandon your dreams." no longer shows.
        val scenario = launchApp()
        rule.waitUntil(10_000) { runBlocking { LocalSensitiveConfig.getLocalVersion(context).first() } == version }
        // Only one tag is found, so the abandon page is gone while filtering is on.
        assertEquals(setOf("四级词  take off  · 四级池"), rule.pages().first)
        // Loads the stored words into memory, which getSensitiveWords then returns.
        runBlocking { LocalSensitiveConfig.loadWordsFromLocal(context) }
        assertEquals(setOf("dreams"), LocalSensitiveConfig.getSensitiveWords())
        // Closing ends this activity so the next launch starts fresh and syncs again.
        scenario.close()

        // Disabled on the server: the stored words stay but no longer filter.
        StandIn.replaceAll("SensitiveConfig", JSONObject().put("version", version).put("enabled", false))
        // The first start may have played "take off" long enough to count it as viewed.
        runBlocking { LocalLearningPrefs.clearViewed(context, "cet4_new") }
        launchApp()
        rule.waitUntil(10_000) { runBlocking { !LocalSensitiveConfig.getEnabled(context).first() } }
        // With filtering off, both cet4 pages come back.
        assertEquals(setOf("四级词  take off  · 四级池", "四级词  abandon  · 四级池"), rule.pages().first)
        assertEquals(setOf("dreams"), LocalSensitiveConfig.getSensitiveWords())
    }

    @Test fun syncGivesUpAfterItsTimeoutWhenTheServerHangs() {
        val start = System.currentTimeMillis()
        // The server is frozen, so the sync can only end by giving up.
        withServerDown { runBlocking { LocalSensitiveConfig.syncFromParse(context) } }
        val took = System.currentTimeMillis() - start
        // Five seconds is the bound, and the message reports the measured time.
        assertTrue("took $took ms", took < 5_000)
    }
}
