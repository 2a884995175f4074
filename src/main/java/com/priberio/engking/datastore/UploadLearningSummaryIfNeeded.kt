/*
 * Uploads a daily learning summary of locally stored usage counters as JSON, skipping when
 * collection is not allowed, when nothing was recorded today, or when the counters barely moved
 * since the last successful upload or the five-minute cooldown is still running. It rolls the day
 * state forward, reads one DataStore snapshot, and compares today's counters with the baseline
 * saved at the last success. It then posts a payload built from that snapshot plus device details.
 * Only a successful response writes the new baseline and upload time, so a failed or rejected
 * request leaves the next call free to retry.
 */
package com.priberio.engking.datastore

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import com.parse.ParseUser
import kotlinx.coroutines.flow.first
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Setting force skips the empty-day check and both change gates, but not the permission check
 * below, so a forced call still returns early when collection is not allowed.
 */
internal suspend fun uploadLearningSummaryIfNeeded(context: Context, force: Boolean = false) {
    val appContext = context.applicationContext
    if (!LocalUsageStats.canCollectUsageStats(appContext)) return

    // One snapshot feeds both the payload and the stored baseline, so increments made during the
    // request count as a change on the next call. After midnight the "today" counters still hold
    // yesterday's numbers until some record call resets them, so the day state is brought up to
    // date first.
    appContext.usageStatsStore.edit { LocalUsageStats.ensureDayState(it) }
    val prefs = appContext.usageStatsStore.data.first()
    val today = LocalUsageStats.todayString()
    val todaySeconds = prefs[LocalUsageStats.TODAY_SECONDS_KEY] ?: 0
    // Counts are the size of the stored collection, and a missing key counts as zero, as with
    // every counter read here.
    val todayViewedCount = prefs[LocalUsageStats.TODAY_VIEWED_ITEMS_KEY]?.size ?: 0
    val todayPageViews = prefs[LocalUsageStats.TODAY_PAGE_VIEWS_KEY] ?: 0
    val todaySessionStarts = prefs[LocalUsageStats.TODAY_SESSION_STARTS_KEY] ?: 0
    val todaySwipes = prefs[LocalUsageStats.TODAY_SWIPES_KEY] ?: 0
    val todayEffectiveViewedCount = prefs[LocalUsageStats.TODAY_EFFECTIVE_VIEW_ITEMS_KEY]?.size ?: 0
    // Swipes and effective views are left out of this test, so a day with only swipes returns here
    // unless forced.
    if (todaySeconds <= 0 && todayViewedCount <= 0 && todayPageViews <= 0 && todaySessionStarts <= 0 && !force) return

    val now = System.currentTimeMillis()
    val lastUploadDate = prefs[LocalUsageStats.LAST_UPLOAD_DATE_KEY]
    val lastUploadSeconds = prefs[LocalUsageStats.LAST_UPLOAD_TODAY_SECONDS_KEY] ?: 0
    val lastUploadViewedCount = prefs[LocalUsageStats.LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY] ?: 0
    val lastUploadSessionStarts = prefs[LocalUsageStats.LAST_UPLOAD_TODAY_SESSION_STARTS_KEY] ?: 0
    val lastUploadPageViews = prefs[LocalUsageStats.LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY] ?: 0
    val lastUploadSwipes = prefs[LocalUsageStats.LAST_UPLOAD_TODAY_SWIPES_KEY] ?: 0
    val lastUploadEffectiveViewedCount = prefs[LocalUsageStats.LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY] ?: 0
    val lastUploadMs = prefs[LocalUsageStats.LAST_UPLOAD_MS_KEY] ?: 0L
    // Example: baseline 300 s and today 350 s with every count equal on the same date gives a
    // difference of 50, which is below 60, so the call is skipped; at 360 s it proceeds. A new
    // date makes this false, so the first call of a day is never held back by it.
    val onlyMinorTimeChange =
        todaySeconds - lastUploadSeconds < 60 &&
            todayViewedCount == lastUploadViewedCount &&
            todaySessionStarts == lastUploadSessionStarts &&
            todayPageViews == lastUploadPageViews &&
            todaySwipes == lastUploadSwipes &&
            todayEffectiveViewedCount == lastUploadEffectiveViewedCount &&
            lastUploadDate == today
    // With no stored upload time the default of 0 makes the cooldown count as expired, so the
    // first upload is not delayed.
    val cooldownExpired = now - lastUploadMs >= TimeUnit.MINUTES.toMillis(5)
    // Unless forced, upload only when something changed and the cooldown has passed
    if (!force && (onlyMinorTimeChange || !cooldownExpired)) return

    val deviceId = LocalUsageStats.getOrCreateDeviceId(appContext)
    val handHeld = LocalUsageStats.detectHandHeld(appContext)
    val user = ParseUser.getCurrentUser()
    val payload = JSONObject().apply {
        put("event", "daily_learning_summary")
        put("app", "engking")
        put("deviceId", deviceId)
        // Without a signed-in user, the user id and phone fields are sent as empty strings rather
        // than omitted.
        put("userId", user?.objectId ?: "")
        put("phoneNumber", user?.let { with(LocalUsageStats) { it.displayPhone() } } ?: "")
        put("date", today)
        put("studySeconds", todaySeconds)
        put("viewedCount", todayViewedCount)
        // Totals and play or pause toggles are sent but take no part in the change check, so a
        // change in them alone never triggers an upload.
        put("streakDays", prefs[LocalUsageStats.STREAK_DAYS_KEY] ?: 0)
        put("totalStudySeconds", prefs[LocalUsageStats.TOTAL_SECONDS_KEY] ?: 0)
        put("totalViewedCount", prefs[LocalUsageStats.VIEWED_ITEMS_KEY]?.size ?: 0)
        put("sessionStarts", todaySessionStarts)
        put("totalSessionStarts", prefs[LocalUsageStats.TOTAL_SESSION_STARTS_KEY] ?: 0)
        put("pageViews", todayPageViews)
        put("totalPageViews", prefs[LocalUsageStats.TOTAL_PAGE_VIEWS_KEY] ?: 0)
        put("swipes", todaySwipes)
        put("totalSwipes", prefs[LocalUsageStats.TOTAL_SWIPES_KEY] ?: 0)
        put("playToggles", prefs[LocalUsageStats.TODAY_PLAY_TOGGLES_KEY] ?: 0)
        put("totalPlayToggles", prefs[LocalUsageStats.TOTAL_PLAY_TOGGLES_KEY] ?: 0)
        put("pauseToggles", prefs[LocalUsageStats.TODAY_PAUSE_TOGGLES_KEY] ?: 0)
        put("totalPauseToggles", prefs[LocalUsageStats.TOTAL_PAUSE_TOGGLES_KEY] ?: 0)
        put("effectiveViewedCount", todayEffectiveViewedCount)
        put("totalEffectiveViewedCount", prefs[LocalUsageStats.EFFECTIVE_VIEW_ITEMS_KEY]?.size ?: 0)
        put("platform", "android")
        put("os", Build.VERSION.RELEASE ?: "")
        put("sdk", Build.VERSION.SDK_INT)
        put("model", Build.MODEL ?: "")
        put("manufacturer", Build.MANUFACTURER ?: "")
        put("packageName", appContext.packageName)
        put("appVersion", LocalUsageStats.appVersionName(appContext))
        put("battery", LocalUsageStats.batteryPercent(appContext))
        val shape = LocalUsageStats.deviceShape(appContext)
        put("deviceShape", shape.shape)
        // The same detected value is sent under two keys.
        put("handheld", handHeld)
        put("isLikelyHandheld", handHeld)
        put("hasTouchscreen", shape.hasTouchscreen)
        put("smallestScreenWidthDp", shape.smallestScreenWidthDp)
        put("lastItemId", prefs[LocalUsageStats.LAST_ITEM_ID_KEY] ?: "")
        put("groupNo", prefs[LocalUsageStats.LAST_GROUP_NO_KEY] ?: "")
        put("batchNo", prefs[LocalUsageStats.LAST_BATCH_NO_KEY] ?: "")
        put("sentenceNo", prefs[LocalUsageStats.LAST_SENTENCE_NO_KEY] ?: "")
    }.toString()

    val request = Request.Builder()
        .url("https://stats.example/collect")
        .post(payload.toRequestBody(LocalUsageStats.jsonMediaType))
        .build()
    // Upload failures are swallowed
    runCatching {
        // execute() blocks the calling thread until the response arrives, so this function needs a
        // dispatcher that allows blocking I/O.
        LocalUsageStats.httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // The baseline is written only on a successful status; an exception from the call
                // or the edit is caught by runCatching and leaves the stored baseline and time
                // unchanged.
                appContext.usageStatsStore.edit { storedPrefs ->
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_MS_KEY] = now
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_DATE_KEY] = today
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_TODAY_SECONDS_KEY] = todaySeconds
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY] = todayViewedCount
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_TODAY_SESSION_STARTS_KEY] = todaySessionStarts
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY] = todayPageViews
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_TODAY_SWIPES_KEY] = todaySwipes
                    storedPrefs[LocalUsageStats.LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY] = todayEffectiveViewedCount
                }
            }
        }
    }
}
