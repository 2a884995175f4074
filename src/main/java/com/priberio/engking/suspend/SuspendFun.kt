/*
 * Loads entries from the Parse "words" class and turns each into a VideoItem whose video and
 * subtitle URLs are built from its wordname. Each public fetcher builds a query, runs it through
 * awaitFind, which turns the findInBackground callback into a suspend result, and wraps its work
 * in safeParseFetch. That wrapper runs on the IO dispatcher and turns any exception or timeout
 * into an empty list, so callers cannot tell a failure from no data.
 */
package com.priberio.engking.suspend

import android.util.Log
import com.priberio.engking.ui.video.VideoItem
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One safeParseFetch block, including every query inside it, must finish within 5000 ms.
 */
private const val PARSE_FETCH_TIMEOUT_MS = 5000L

suspend fun fetchAllVideoItems(): List<VideoItem> {
    val all = mutableListOf<VideoItem>()
    val pageSize = 10000
    var page = 1
    while (true) {
        val batch = fetchVideoItemList(pageSize = pageSize, pageNumber = page)
        all.addAll(batch)
        // A short batch ends the loop; with 25000 rows the pages return 10000, 10000, then 5000. A
        // failed or timed-out page also returns an empty batch and ends the loop.
        if (batch.size < pageSize) break
        page++
    }
    return all
}

suspend fun fetchVideoItemList(pageSize: Int, pageNumber: Int): List<VideoItem> =
    safeParseFetch {
        val query = ParseQuery.getQuery<ParseObject>("words")
        query.selectKeys(listOf("wordname"))
        query.limit = pageSize
        // Pages are 1-based: page 1 skips 0 rows, and page 3 with a page size of 10 skips 20.
        query.skip = pageSize * (pageNumber - 1)
        awaitFind(query).toVideoItems()
    }

suspend fun fetchRandomVideoItemsFromParse(count: Int): List<VideoItem> =
    safeParseFetch {
        val totalQuery = ParseQuery.getQuery<ParseObject>("words")
        totalQuery.selectKeys(listOf("wordname"))
        // count() blocks the calling thread, so it runs on IO.
        val total = withContext(Dispatchers.IO) { totalQuery.count() }
        if (total <= 0) return@safeParseFetch emptyList()

        val maxSkip = (total - count).coerceAtLeast(0)
        // With total 50 and count 10, skip is drawn from 0..40, so a full window of 10 fits; if
        // count exceeds total, skip is 0 and fewer items come back.
        totalQuery.skip = (0..maxSkip).random()
        totalQuery.limit = count
        awaitFind(totalQuery).toVideoItems()
    }

private suspend fun safeParseFetch(
    block: suspend () -> List<VideoItem>
): List<VideoItem> = withContext(Dispatchers.IO) {
    withTimeoutOrNull(PARSE_FETCH_TIMEOUT_MS) {
        runCatching { block() }
            .onFailure { Log.w("ParseFetch", "Remote video fetch failed", it) }
            .getOrDefault(emptyList())
    } ?: emptyList()
}

private suspend fun awaitFind(query: ParseQuery<ParseObject>): List<ParseObject> =
    suspendCancellableCoroutine { cont ->
        query.findInBackground { results, error ->
            if (!cont.isActive) return@findInBackground
            if (error == null) {
                cont.resume(results ?: emptyList())
            } else {
                cont.resumeWithException(error)
            }
        }
    }

suspend fun fetchVideoItemsByRandKey(randKey: Double, count: Int): List<VideoItem> =
    safeParseFetch {
        val firstQuery = ParseQuery.getQuery<ParseObject>("words")
        firstQuery.whereGreaterThan("randKey", randKey)
        firstQuery.orderByAscending("randKey")
        firstQuery.limit = count
        var results = awaitFind(firstQuery)
        // Too few items above randKey: wrap around to the start of the range.
        if (results.size < count) {
            // With count 10 and only 7 rows above randKey, this fetches 3 more rows, starting at
            // the lowest randKey, up to and including randKey.
            val remaining = count - results.size
            val wrapQuery = ParseQuery.getQuery<ParseObject>("words")
            wrapQuery.whereLessThanOrEqualTo("randKey", randKey)
            wrapQuery.orderByAscending("randKey")
            wrapQuery.limit = remaining
            results = results + awaitFind(wrapQuery)
        }
        results.toVideoItems()
    }

private fun List<ParseObject>.toVideoItems(): List<VideoItem> =
    mapNotNull { item ->
        val wordName = item.getString("wordname") ?: return@mapNotNull null
        val videoUrl = "https://videos.example/words/$wordName.webm"
        val subtitleUrl = "https://videos.example/words/$wordName.vtt"
        VideoItem(videoUrl, subtitleUrl)
    }
