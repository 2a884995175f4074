/*
 * Tests the functions that turn rows of the server's "words" class into VideoItems. The rows are
 * seeded once for the whole class, and each call runs on a worker through runOffMain while the
 * test thread drives the main looper. Each VideoItem is mapped back to its word by the file name
 * in its video URI. Then the server process is frozen to check that a hang yields an empty list.
 */
package com.priberio.engking

import com.priberio.engking.suspend.fetchAllVideoItems
import com.priberio.engking.suspend.fetchRandomVideoItemsFromParse
import com.priberio.engking.suspend.fetchVideoItemList
import com.priberio.engking.suspend.fetchVideoItemsByRandKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteWordsTest {
    companion object {
        @BeforeClass @JvmStatic fun seed() = StandIn.replaceAll(
            "words", *(1..5).map { JSONObject().put("wordname", "w$it").put("randKey", it / 10.0) }.toTypedArray(),
            JSONObject().put("randKey", 0.9)
        )
    }

    /**
     * For example, a URI ending in "/words/w1.webm" gives "w1".
     */
    private fun List<com.priberio.engking.ui.video.VideoItem>.words() = map { it.videoUri.substringAfterLast('/').removeSuffix(".webm") }

    @Test fun listsComeFromClassWordsInPagesWindowsAndFromARandKey() {
        val all = runOffMain { fetchAllVideoItems() }
        // The row without a wordname is dropped.
        assertEquals(setOf("w1", "w2", "w3", "w4", "w5"), all.words().toSet())
        assertEquals("https://videos.example/words/w1.vtt", all.first { it.videoUri.endsWith("w1.webm") }.subtitleUri)
        // Five named rows in pages of two, with page numbers starting at 1, give sizes 2, 2 and 1.
        assertEquals(listOf(2, 2, 1), (1..3).map { page -> runOffMain { fetchVideoItemList(pageSize = 2, pageNumber = page) }.size })
        val random = runOffMain { fetchRandomVideoItemsFromParse(3) }.words()
        // Only requires two or three words with no repeats.
        assertTrue(random.size in 2..3 && random.toSet().size == random.size)
        // Above 0.35 come w4, w5 and the nameless 0.9 row; the one more needed wraps to w1.
        assertEquals(listOf("w4", "w5", "w1"), runOffMain { fetchVideoItemsByRandKey(0.35, 4) }.words())
    }

    @Test fun serverDownGivesEmptyLists() {
        // A frozen server must yield an empty list rather than an exception.
        assertEquals(emptyList<Any>(), withServerDown { runOffMain { fetchAllVideoItems() } })
    }
}
