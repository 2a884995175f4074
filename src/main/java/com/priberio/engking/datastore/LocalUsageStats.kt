/*
 * Keeps local usage counters in a Preferences DataStore and reports listening time and app events
 * to a server. Each record or mark method checks privacy consent, then runs ensureDayState inside
 * the same edit, which zeroes the daily counters and updates the streak when the date has changed,
 * before it updates today and total values. statsFlow maps the stored preferences to UsageStats.
 * uploadLearningSummaryIfNeeded reads those stats, compares them with baselines saved at the last
 * successful upload, and posts the playback seconds gained since then. uploadAppEvent posts one
 * named event with the same request shape, and clear removes every key declared here.
 */
package com.priberio.engking.datastore

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.BatteryManager
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.priberio.engking.BuildConfig
import com.parse.ParseUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no counters in memory. All state lives in the DataStore, so each update is a
 * read-modify-write inside edit, and DataStore applies edits one at a time.
 */
object LocalUsageStats {
    /**
     * The yyyy-MM-dd date that the today-prefixed values belong to. ensureDayState compares it
     * with the current date to decide whether to zero them.
     */
    internal val TODAY_DATE_KEY = stringPreferencesKey("today_date")
    internal val TODAY_SECONDS_KEY = intPreferencesKey("today_seconds")
    internal val TOTAL_SECONDS_KEY = intPreferencesKey("total_seconds")
    internal val TODAY_SESSION_STARTS_KEY = intPreferencesKey("today_session_starts")
    internal val TOTAL_SESSION_STARTS_KEY = intPreferencesKey("total_session_starts")
    internal val TODAY_PAGE_VIEWS_KEY = intPreferencesKey("today_page_views")
    internal val TOTAL_PAGE_VIEWS_KEY = intPreferencesKey("total_page_views")
    internal val TODAY_SWIPES_KEY = intPreferencesKey("today_swipes")
    internal val TOTAL_SWIPES_KEY = intPreferencesKey("total_swipes")
    internal val TODAY_PLAY_TOGGLES_KEY = intPreferencesKey("today_play_toggles")
    internal val TOTAL_PLAY_TOGGLES_KEY = intPreferencesKey("total_play_toggles")
    internal val TODAY_PAUSE_TOGGLES_KEY = intPreferencesKey("today_pause_toggles")
    internal val TOTAL_PAUSE_TOGGLES_KEY = intPreferencesKey("total_pause_toggles")
    /**
     * Sets of item ids rather than counters, so an item counts once per day and once overall.
     * statsFlow reports their sizes.
     */
    internal val TODAY_EFFECTIVE_VIEW_ITEMS_KEY = stringSetPreferencesKey("today_effective_view_items")
    internal val EFFECTIVE_VIEW_ITEMS_KEY = stringSetPreferencesKey("effective_view_items")
    /**
     * The last date on which ensureDayState ran, together with the run of consecutive days it
     * maintains.
     */
    internal val LAST_ACTIVE_DATE_KEY = stringPreferencesKey("last_active_date")
    internal val STREAK_DAYS_KEY = intPreferencesKey("streak_days")
    internal val VIEWED_ITEMS_KEY = stringSetPreferencesKey("viewed_items")
    internal val TODAY_VIEWED_ITEMS_KEY = stringSetPreferencesKey("today_viewed_items")
    /**
     * The id of the last page viewed and the batch, group and sentence numbers parsed from it, all
     * stored as strings.
     */
    internal val LAST_ITEM_ID_KEY = stringPreferencesKey("last_item_id")
    internal val LAST_GROUP_NO_KEY = stringPreferencesKey("last_group_no")
    internal val LAST_BATCH_NO_KEY = stringPreferencesKey("last_batch_no")
    internal val LAST_SENTENCE_NO_KEY = stringPreferencesKey("last_sentence_no")
    /**
     * Wall-clock time mark from which recordPlaybackTick measures playing time.
     */
    internal val LAST_TICK_MS_KEY = longPreferencesKey("last_tick_ms")
    internal val DEVICE_ID_KEY = stringPreferencesKey("device_id")
    /**
     * Date and copies of today's counters saved after the last successful summary upload. The next
     * upload subtracts them to find what is new.
     */
    internal val LAST_UPLOAD_DATE_KEY = stringPreferencesKey("last_upload_date")
    internal val LAST_UPLOAD_TODAY_SECONDS_KEY = intPreferencesKey("last_upload_today_seconds")
    internal val LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY = intPreferencesKey("last_upload_today_viewed_count")
    internal val LAST_UPLOAD_TODAY_SESSION_STARTS_KEY = intPreferencesKey("last_upload_today_session_starts")
    internal val LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY = intPreferencesKey("last_upload_today_page_views")
    internal val LAST_UPLOAD_TODAY_SWIPES_KEY = intPreferencesKey("last_upload_today_swipes")
    internal val LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY = intPreferencesKey("last_upload_today_effective_viewed_count")
    internal val LAST_UPLOAD_MS_KEY = longPreferencesKey("last_upload_ms")

    // A new formatter on each use, since SimpleDateFormat is not safe across threads.
    private val dateFormatter get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client shared by both upload methods. A call that exceeds these timeouts throws, and
     * both callers catch it.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Emits a new UsageStats each time the store changes, with missing keys read as zero and the
     * set-based counts taken as set sizes. Today values are passed through as stored, with no date
     * check here.
     */
    fun statsFlow(context: Context): Flow<UsageStats> {
        return context.applicationContext.usageStatsStore.data.map { prefs ->
            UsageStats(
                todayUseSeconds = prefs[TODAY_SECONDS_KEY] ?: 0,
                totalUseSeconds = prefs[TOTAL_SECONDS_KEY] ?: 0,
                todaySessionStarts = prefs[TODAY_SESSION_STARTS_KEY] ?: 0,
                totalSessionStarts = prefs[TOTAL_SESSION_STARTS_KEY] ?: 0,
                todayPageViews = prefs[TODAY_PAGE_VIEWS_KEY] ?: 0,
                totalPageViews = prefs[TOTAL_PAGE_VIEWS_KEY] ?: 0,
                todaySwipes = prefs[TODAY_SWIPES_KEY] ?: 0,
                totalSwipes = prefs[TOTAL_SWIPES_KEY] ?: 0,
                todayPlayToggles = prefs[TODAY_PLAY_TOGGLES_KEY] ?: 0,
                totalPlayToggles = prefs[TOTAL_PLAY_TOGGLES_KEY] ?: 0,
                todayPauseToggles = prefs[TODAY_PAUSE_TOGGLES_KEY] ?: 0,
                totalPauseToggles = prefs[TOTAL_PAUSE_TOGGLES_KEY] ?: 0,
                todayEffectiveViewCount = prefs[TODAY_EFFECTIVE_VIEW_ITEMS_KEY]?.size ?: 0,
                totalEffectiveViewCount = prefs[EFFECTIVE_VIEW_ITEMS_KEY]?.size ?: 0,
                streakDays = prefs[STREAK_DAYS_KEY] ?: 0,
                todayViewedCount = prefs[TODAY_VIEWED_ITEMS_KEY]?.size ?: 0,
                totalViewedCount = prefs[VIEWED_ITEMS_KEY]?.size ?: 0
            )
        }
    }

    /**
     * Adds one to today's and the total session starts. Because ensureDayState runs first in the
     * same edit, a start on a new day turns yesterday's 5 into 0 and then 1.
     */
    suspend fun recordSessionStart(context: Context) {
        if (!canCollectUsageStats(context)) return
        context.applicationContext.usageStatsStore.edit { prefs ->
            ensureDayState(prefs)
            prefs[TODAY_SESSION_STARTS_KEY] = (prefs[TODAY_SESSION_STARTS_KEY] ?: 0) + 1
            prefs[TOTAL_SESSION_STARTS_KEY] = (prefs[TOTAL_SESSION_STARTS_KEY] ?: 0) + 1
        }
    }

    /**
     * Blank ids are dropped before consent is even read. A swipe increments both the page view and
     * the swipe counters.
     */
    suspend fun recordPageView(context: Context, itemId: String, isSwipe: Boolean) {
        if (itemId.isBlank()) return
        if (!canCollectUsageStats(context)) return
        context.applicationContext.usageStatsStore.edit { prefs ->
            ensureDayState(prefs)
            prefs[TODAY_PAGE_VIEWS_KEY] = (prefs[TODAY_PAGE_VIEWS_KEY] ?: 0) + 1
            prefs[TOTAL_PAGE_VIEWS_KEY] = (prefs[TOTAL_PAGE_VIEWS_KEY] ?: 0) + 1
            if (isSwipe) {
                prefs[TODAY_SWIPES_KEY] = (prefs[TODAY_SWIPES_KEY] ?: 0) + 1
                prefs[TOTAL_SWIPES_KEY] = (prefs[TOTAL_SWIPES_KEY] ?: 0) + 1
            }
            // Ids that do not match the batch pattern store empty strings for all three position
            // values.
            prefs[LAST_ITEM_ID_KEY] = itemId
            val position = contentPosition(itemId)
            prefs[LAST_GROUP_NO_KEY] = position.groupNo
            prefs[LAST_BATCH_NO_KEY] = position.batchNo
            prefs[LAST_SENTENCE_NO_KEY] = position.sentenceNo
        }
    }

    /**
     * Counts play and pause in separate counters, chosen by the new state passed in.
     */
    suspend fun recordPlayStateToggle(context: Context, isPlaying: Boolean) {
        if (!canCollectUsageStats(context)) return
        context.applicationContext.usageStatsStore.edit { prefs ->
            ensureDayState(prefs)
            if (isPlaying) {
                prefs[TODAY_PLAY_TOGGLES_KEY] = (prefs[TODAY_PLAY_TOGGLES_KEY] ?: 0) + 1
                prefs[TOTAL_PLAY_TOGGLES_KEY] = (prefs[TOTAL_PLAY_TOGGLES_KEY] ?: 0) + 1
            } else {
                prefs[TODAY_PAUSE_TOGGLES_KEY] = (prefs[TODAY_PAUSE_TOGGLES_KEY] ?: 0) + 1
                prefs[TOTAL_PAUSE_TOGGLES_KEY] = (prefs[TOTAL_PAUSE_TOGGLES_KEY] ?: 0) + 1
            }
        }
    }

    /**
     * Adds the id to today's and the overall set only when it is missing, so repeated calls for
     * one item leave both counts unchanged.
     */
    suspend fun markEffectiveView(context: Context, itemId: String) {
        if (itemId.isBlank()) return
        if (!canCollectUsageStats(context)) return
        context.applicationContext.usageStatsStore.edit { prefs ->
            ensureDayState(prefs)
            val todaySet = prefs[TODAY_EFFECTIVE_VIEW_ITEMS_KEY].orEmpty()
            if (!todaySet.contains(itemId)) {
                // Set plus element builds a new set, which replaces the stored one.
                prefs[TODAY_EFFECTIVE_VIEW_ITEMS_KEY] = todaySet + itemId
            }
            val totalSet = prefs[EFFECTIVE_VIEW_ITEMS_KEY].orEmpty()
            if (!totalSet.contains(itemId)) {
                prefs[EFFECTIVE_VIEW_ITEMS_KEY] = totalSet + itemId
            }
        }
    }

    /**
     * Applies the same once-per-item rule as markEffectiveView, here to the sets behind
     * todayViewedCount and totalViewedCount.
     */
    suspend fun markViewed(context: Context, itemId: String) {
        if (itemId.isBlank()) return
        if (!canCollectUsageStats(context)) return
        context.applicationContext.usageStatsStore.edit { prefs ->
            ensureDayState(prefs)
            val todaySet = prefs[TODAY_VIEWED_ITEMS_KEY].orEmpty()
            if (!todaySet.contains(itemId)) {
                prefs[TODAY_VIEWED_ITEMS_KEY] = todaySet + itemId
            }
            val totalSet = prefs[VIEWED_ITEMS_KEY].orEmpty()
            if (!totalSet.contains(itemId)) {
                prefs[VIEWED_ITEMS_KEY] = totalSet + itemId
            }
        }
    }

    /**
     * Credits whole seconds of playback between ticks. While playing, the whole seconds since the
     * mark are added and the mark moves to now. For example, a mark at 10,000 ms and now at 12,700
     * ms adds 2 seconds and moves the mark to 12,700, so the extra 700 ms is not carried over.
     */
    suspend fun recordPlaybackTick(context: Context, isPlaying: Boolean) {
        if (!canCollectUsageStats(context)) return
        // Read once before the edit, so the stored mark and the computed delta use the same
        // instant.
        val now = System.currentTimeMillis()
        context.applicationContext.usageStatsStore.edit { prefs ->
            ensureDayState(prefs)
            // The first tick ever only sets the mark, since there is nothing to measure from.
            if (prefs[LAST_TICK_MS_KEY] == null) {
                prefs[LAST_TICK_MS_KEY] = now
                return@edit
            }
            // A tick while paused moves the mark without counting, so the next playing tick
            // measures from here and paused time is never added.
            if (!isPlaying) {
                prefs[LAST_TICK_MS_KEY] = now
                return@edit
            }
            val last = prefs[LAST_TICK_MS_KEY] ?: now
            val delta = now - last
            // A clock that moved backwards gives a negative delta. The mark is left unchanged and
            // nothing is added.
            if (delta <= 0L) return@edit
            val deltaSeconds = (delta / 1000L).toInt()
            // Under one second the mark stays put, so short ticks build up until a full second has
            // passed since the mark.
            if (deltaSeconds <= 0) return@edit

            prefs[LAST_TICK_MS_KEY] = now
            prefs[TODAY_SECONDS_KEY] = (prefs[TODAY_SECONDS_KEY] ?: 0) + deltaSeconds
            prefs[TOTAL_SECONDS_KEY] = (prefs[TOTAL_SECONDS_KEY] ?: 0) + deltaSeconds
        }
    }

    /**
     * Runs on the IO dispatcher because the HTTP call below blocks. Unless force is set, it sends
     * only when something changed today and no upload succeeded in the last two minutes of the
     * same day. Baselines are saved only when the server returns an HTTP success with a JSON code
     * of 200, so after a failure the next call sends the same delta again.
     */
    suspend fun uploadLearningSummaryIfNeeded(context: Context, force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        if (!canCollectUsageStats(context)) return@withContext
        // Trailing slashes are trimmed so the appended path has a single slash. A blank configured
        // URL turns uploads off.
        val baseUrl = BuildConfig.PARSE_SERVER_URL.trim().trimEnd('/')
        if (baseUrl.isBlank()) return@withContext

        // Without a current user whose phone number or username is non-blank, nothing is sent.
        val phone = ParseUser.getCurrentUser()?.displayPhone()?.takeIf { !it.isNullOrBlank() } ?: return@withContext
        val now = System.currentTimeMillis()
        // After midnight the "today" counters still hold yesterday's numbers until some record
        // call resets them, so the day state is brought up to date before they are read.
        context.applicationContext.usageStatsStore.edit { ensureDayState(it) }
        // Read after the day-state edit, so these today values already belong to the current date.
        val stats = statsFlow(context).first()
        val todayDate = todayString()

        val datastore = context.applicationContext.usageStatsStore
        val snapshot = datastore.data.first()

        val lastUploadDate = snapshot[LAST_UPLOAD_DATE_KEY]
        val lastUploadMs = snapshot[LAST_UPLOAD_MS_KEY] ?: 0L

        // The upload baselines are not reset by ensureDayState, so they count only when they were
        // stored today. On the first upload of a new day, today's counters are compared with zero.
        val baseline = if (lastUploadDate == todayDate) snapshot else emptyPreferences()
        // For example, with 300 seconds today and a baseline of 240 stored today, the delta is 60.
        // If the baseline was stored on an earlier date, the delta is 300.
        val deltaTodaySeconds = stats.todayUseSeconds - (baseline[LAST_UPLOAD_TODAY_SECONDS_KEY] ?: 0)
        val deltaTodayViewed = stats.todayViewedCount - (baseline[LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY] ?: 0)
        val deltaTodaySessionStarts = stats.todaySessionStarts - (baseline[LAST_UPLOAD_TODAY_SESSION_STARTS_KEY] ?: 0)
        val deltaTodayPageViews = stats.todayPageViews - (baseline[LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY] ?: 0)
        val deltaTodaySwipes = stats.todaySwipes - (baseline[LAST_UPLOAD_TODAY_SWIPES_KEY] ?: 0)
        val deltaTodayEffectiveViewed = stats.todayEffectiveViewCount - (baseline[LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY] ?: 0)

        // Any nonzero difference counts. addDelta still drops non-positive values.
        val hasNewDelta = deltaTodaySeconds != 0 || deltaTodayViewed != 0 || deltaTodaySessionStarts != 0 || deltaTodayPageViews != 0 || deltaTodaySwipes != 0 || deltaTodayEffectiveViewed != 0
        // True only when the last upload was today and less than 120,000 ms ago. An upload on an
        // earlier date never blocks.
        val sameDayCooldown = lastUploadDate == todayDate && now - lastUploadMs < 120_000L

        // force bypasses both the change check and the cooldown.
        if (!force) {
            if (!hasNewDelta) return@withContext
            if (sameDayCooldown) return@withContext
        }

        val deviceId = getOrCreateDeviceId(context)
        // "sess_" plus the current millis plus the first 8 characters of a random UUID, new on
        // each call.
        val sessionId = "sess_${now}_${UUID.randomUUID().toString().take(8)}"
        val shape = deviceShape(context)
        val isHandHeld = detectHandHeld(context)

        val data = JSONArray()
        var deltaCount = 0

        // Appends one tts_page_read event per positive delta and counts it. When an earlier upload
        // exists, startTime is that upload's time, on whatever date it happened. The position
        // fields come from the item id and go out as empty strings when the id has no batch
        // pattern.
        fun addDelta(delta: Int, itemId: String) {
            if (delta <= 0) return
            // With no earlier upload, startTime is now minus delta seconds, so a delta of 30 gives
            // a startTime 30,000 ms before endTime.
            val startTime = if (lastUploadMs > 0) lastUploadMs else (now - delta.toLong() * 1_000L)
            val position = contentPosition(itemId)
            data.put(
                JSONObject().apply {
                    put("eventId", "evt_${UUID.randomUUID()}")
                    put("startTime", startTime)
                    put("endTime", now)
                    put("duration", delta)
                    put("eventType", "tts_page_read")
                    put("componentName", itemId)
                    put("componentTag", "audio_player")
                    putJsonValue("batchNo", position.batchNo)
                    putJsonValue("groupNo", position.groupNo)
                    putJsonValue("sentenceNo", position.sentenceNo)
                    putJsonValue("animalNo", 0)
                    put("appVersion", appVersionName(context))
                    put("trigger", "auto")
                }
            )
            deltaCount++
        }

        // A forced upload skips the checks above but, like any other, reports only the seconds
        // since the last upload.
        if (force && stats.todayUseSeconds > 0) {
            // A forced call falls back to "session" as the item name, and a regular call falls
            // back to "unknown".
            val itemId = snapshot[LAST_ITEM_ID_KEY] ?: "session"
            addDelta(deltaTodaySeconds, itemId)
        } else if (deltaTodaySeconds > 0) {
            val itemId = snapshot[LAST_ITEM_ID_KEY] ?: "unknown"
            addDelta(deltaTodaySeconds, itemId)
        }

        // Only seconds become events, so with no positive seconds delta nothing is sent and the
        // stored baselines stay as they were.
        if (deltaCount == 0) return@withContext

        // The phone, device id and device shape apply to the whole request, and the per-event
        // records go under "data".
        val requestPayload = JSONObject().apply {
            put("phone", phone)
            put("deviceId", deviceId)
            put("targetGrade", "初三")
            put("sessionId", sessionId)
            put("ip", "")
            put("geographicData", JSONObject().apply {
                put("country", "")
                put("regionCode", "")
                put("city", "")
            })
            put("deviceIsShape", shape.shape)
            put("deviceHasTouchscreen", shape.hasTouchscreen)
            put("deviceSmallestScreenWidthDp", shape.smallestScreenWidthDp)
            put("deviceIsHandHeld", isHandHeld)
            put("data", data)
        }

        val requestBuilder = Request.Builder()
            .url("$baseUrl/functions/v1/add-learning-summary")
            .post(requestPayload.toString().toRequestBody(jsonMediaType))

        // Each header is added only when its configured value is non-blank.
        BuildConfig.PARSE_APP_ID.trim().takeIf { it.isNotBlank() }?.let { requestBuilder.header("X-Parse-Application-Id", it) }
        BuildConfig.PARSE_APP_KEY.trim().takeIf { it.isNotBlank() }?.let { requestBuilder.header("X-Parse-REST-API-Key", it) }

        val request = requestBuilder.build()
        // Any exception from the call, the body read or the JSON parse counts as failure.
        val success = try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val json = if (body.isNotBlank()) JSONObject(body) else null
                // A blank body gives null JSON, so even an HTTP success without a body counts as
                // failure.
                response.isSuccessful && json?.optInt("code", -1) == 200
            }
        } catch (_: Throwable) {
            false
        }

        // On failure the baselines are left as they were, and the next call recomputes the delta
        // from them.
        if (!success) return@withContext

        // Saves the stats read before the request, not fresh values, so anything counted while the
        // request ran stays above the baseline and shows up in the next delta.
        datastore.edit { prefs ->
            ensureDayState(prefs)
            prefs[LAST_UPLOAD_DATE_KEY] = todayDate
            prefs[LAST_UPLOAD_MS_KEY] = now
            prefs[LAST_UPLOAD_TODAY_SECONDS_KEY] = stats.todayUseSeconds
            prefs[LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY] = stats.todayViewedCount
            prefs[LAST_UPLOAD_TODAY_SESSION_STARTS_KEY] = stats.todaySessionStarts
            prefs[LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY] = stats.todayPageViews
            prefs[LAST_UPLOAD_TODAY_SWIPES_KEY] = stats.todaySwipes
            prefs[LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY] = stats.todayEffectiveViewCount
        }
    }

    /**
     * Sends one named event with zero duration and stores nothing locally. Entries in extra are
     * written after the fixed fields, so an extra key with the same name replaces that field, and
     * entries with null values are skipped.
     */
    suspend fun uploadAppEvent(context: Context, eventName: String, extra: Map<String, Any?> = emptyMap()) {
        // A blank event name returns before switching dispatcher or checking consent.
        if (eventName.isBlank()) return
        withContext(Dispatchers.IO) {
            if (!canCollectUsageStats(context)) return@withContext

            val baseUrl = BuildConfig.PARSE_SERVER_URL.trim().trimEnd('/')
            if (baseUrl.isBlank()) return@withContext

            val phone = ParseUser.getCurrentUser()?.displayPhone()?.takeIf { !it.isNullOrBlank() } ?: return@withContext
            val deviceId = getOrCreateDeviceId(context)
            val shape = deviceShape(context)
            val isHandHeld = detectHandHeld(context)

            val data = JSONArray()
            data.put(
                JSONObject().apply {
                    put("eventId", "evt_${UUID.randomUUID()}")
                    // startTime and endTime read the clock separately, so endTime can be a few
                    // milliseconds later.
                    put("startTime", System.currentTimeMillis())
                    put("endTime", System.currentTimeMillis())
                    put("duration", 0)
                    put("eventType", eventName)
                    put("componentName", "com.priberio.engking.MainActivity")
                    put("componentTag", "app_lifecycle")
                    put("batchNo", 0)
                    put("groupNo", 0)
                    put("sentenceNo", 0)
                    put("animalNo", 0)
                    put("appVersion", appVersionName(context))
                    put("trigger", "auto")
                    for (entry in extra) {
                        putJsonValue(entry.key, entry.value)
                    }
                }
            )

            val requestPayload = JSONObject().apply {
                put("phone", phone)
                put("deviceId", deviceId)
                put("targetGrade", "初三")
                put("sessionId", "sess_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}")
                put("ip", "")
                put("geographicData", JSONObject().apply {
                    put("country", "")
                    put("regionCode", "")
                    put("city", "")
                })
                put("deviceIsShape", shape.shape)
                put("deviceHasTouchscreen", shape.hasTouchscreen)
                put("deviceSmallestScreenWidthDp", shape.smallestScreenWidthDp)
                put("deviceIsHandHeld", isHandHeld)
                put("data", data)
            }

            val requestBuilder = Request.Builder()
                .url("$baseUrl/functions/v1/add-learning-summary")
                .post(requestPayload.toString().toRequestBody(jsonMediaType))

            BuildConfig.PARSE_APP_ID.trim().takeIf { it.isNotBlank() }?.let { requestBuilder.header("X-Parse-Application-Id", it) }
            BuildConfig.PARSE_APP_KEY.trim().takeIf { it.isNotBlank() }?.let { requestBuilder.header("X-Parse-REST-API-Key", it) }

            try {
                // The response is closed without being read, and errors are swallowed, so the
                // caller cannot tell whether the event was delivered.
                httpClient.newCall(requestBuilder.build()).execute().use { _ -> }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Removes every key declared above, including the device id, so the next upload generates a
     * new one. It does not check consent.
     */
    suspend fun clear(context: Context) {
        context.applicationContext.usageStatsStore.edit { prefs ->
            prefs.remove(TODAY_DATE_KEY)
            prefs.remove(TODAY_SECONDS_KEY)
            prefs.remove(TOTAL_SECONDS_KEY)
            prefs.remove(TODAY_SESSION_STARTS_KEY)
            prefs.remove(TOTAL_SESSION_STARTS_KEY)
            prefs.remove(TODAY_PAGE_VIEWS_KEY)
            prefs.remove(TOTAL_PAGE_VIEWS_KEY)
            prefs.remove(TODAY_SWIPES_KEY)
            prefs.remove(TOTAL_SWIPES_KEY)
            prefs.remove(TODAY_PLAY_TOGGLES_KEY)
            prefs.remove(TOTAL_PLAY_TOGGLES_KEY)
            prefs.remove(TODAY_PAUSE_TOGGLES_KEY)
            prefs.remove(TOTAL_PAUSE_TOGGLES_KEY)
            prefs.remove(TODAY_EFFECTIVE_VIEW_ITEMS_KEY)
            prefs.remove(EFFECTIVE_VIEW_ITEMS_KEY)
            prefs.remove(LAST_ACTIVE_DATE_KEY)
            prefs.remove(STREAK_DAYS_KEY)
            prefs.remove(VIEWED_ITEMS_KEY)
            prefs.remove(TODAY_VIEWED_ITEMS_KEY)
            prefs.remove(LAST_ITEM_ID_KEY)
            prefs.remove(LAST_GROUP_NO_KEY)
            prefs.remove(LAST_BATCH_NO_KEY)
            prefs.remove(LAST_SENTENCE_NO_KEY)
            prefs.remove(LAST_TICK_MS_KEY)
            prefs.remove(DEVICE_ID_KEY)
            prefs.remove(LAST_UPLOAD_DATE_KEY)
            prefs.remove(LAST_UPLOAD_TODAY_SECONDS_KEY)
            prefs.remove(LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY)
            prefs.remove(LAST_UPLOAD_TODAY_SESSION_STARTS_KEY)
            prefs.remove(LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY)
            prefs.remove(LAST_UPLOAD_TODAY_SWIPES_KEY)
            prefs.remove(LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY)
            prefs.remove(LAST_UPLOAD_MS_KEY)
        }
    }

    /**
     * Must be called inside an edit before any today value is touched. A stored date that differs
     * from today, or no stored date at all, zeroes every today counter and set. The streak then
     * changes once per date: last active yesterday with 4 days gives 5, a longer gap gives 1, and
     * the same day leaves it as is. Any path that runs this, including the upload, marks the day
     * active.
     */
    internal fun ensureDayState(prefs: MutablePreferences) {
        val today = todayString()
        if (prefs[TODAY_DATE_KEY] != today) {
            prefs[TODAY_DATE_KEY] = today
            prefs[TODAY_SECONDS_KEY] = 0
            prefs[TODAY_VIEWED_ITEMS_KEY] = emptySet()
            prefs[TODAY_SESSION_STARTS_KEY] = 0
            prefs[TODAY_PAGE_VIEWS_KEY] = 0
            prefs[TODAY_SWIPES_KEY] = 0
            prefs[TODAY_PLAY_TOGGLES_KEY] = 0
            prefs[TODAY_PAUSE_TOGGLES_KEY] = 0
            prefs[TODAY_EFFECTIVE_VIEW_ITEMS_KEY] = emptySet()
        }

        val lastActiveDate = prefs[LAST_ACTIVE_DATE_KEY]
        if (lastActiveDate == null) {
            prefs[LAST_ACTIVE_DATE_KEY] = today
            prefs[STREAK_DAYS_KEY] = 1
        } else if (lastActiveDate != today) {
            if (isYesterday(lastActiveDate, today)) {
                prefs[LAST_ACTIVE_DATE_KEY] = today
                prefs[STREAK_DAYS_KEY] = (prefs[STREAK_DAYS_KEY] ?: 0) + 1
            } else {
                prefs[LAST_ACTIVE_DATE_KEY] = today
                prefs[STREAK_DAYS_KEY] = 1
            }
        }
    }

    /**
     * SimpleDateFormat uses the device's default time zone, so the day turns over at local
     * midnight.
     */
    internal fun todayString(): String {
        return dateFormatter.format(Date())
    }

    /**
     * Adds one calendar day to previous and compares the formatted dates, so month ends, year ends
     * and leap years follow Calendar's rules.
     */
    private fun isYesterday(previous: String, current: String): Boolean {
        val previousDate = dateFormatter.parse(previous) ?: return false
        val currentDate = dateFormatter.parse(current) ?: return false
        val calendar = Calendar.getInstance().apply { time = previousDate }
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        return dateFormatter.format(calendar.time) == dateFormatter.format(currentDate)
    }

    /**
     * Every record, mark and upload method calls this first and does nothing when it returns
     * false.
     */
    internal suspend fun canCollectUsageStats(context: Context): Boolean {
        return LocalPrivacyConsent.hasAgreed(context)
    }

    /**
     * The blank check is repeated inside the edit, so when two first calls overlap only one id is
     * stored. The final read returns the stored id, or the generated one if nothing was stored.
     */
    internal suspend fun getOrCreateDeviceId(context: Context): String {
        val existing = context.usageStatsStore.data.first()[DEVICE_ID_KEY]
        if (!existing.isNullOrBlank()) return existing
        val generated = UUID.randomUUID().toString()
        context.usageStatsStore.edit { prefs ->
            if (prefs[DEVICE_ID_KEY].isNullOrBlank()) {
                prefs[DEVICE_ID_KEY] = generated
            }
        }
        return context.usageStatsStore.data.first()[DEVICE_ID_KEY] ?: generated
    }

    internal fun appVersionName(context: Context): String {
        return try {
            // A null versionName or any lookup error gives an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Device details sent with each upload: the shape label, whether a touchscreen is present, and
     * the smallest screen width in dp.
     */
    internal data class DeviceShape(
        val shape: String,
        val hasTouchscreen: Boolean,
        val smallestScreenWidthDp: Int,
    )

    /**
     * The three position values parsed from an item id, kept as strings.
     */
    internal data class ContentPosition(
        val groupNo: String,
        val batchNo: String,
        val sentenceNo: String,
    )

    /**
     * TV and watch UI modes take precedence over width. Otherwise a smallest width of 600 dp or
     * more means tablet, so 411 dp is a phone and 800 dp is a tablet.
     */
    internal fun deviceShape(context: Context): DeviceShape {
        val config = context.resources.configuration
        val uiType = config.uiMode and Configuration.UI_MODE_TYPE_MASK
        val smallest = config.smallestScreenWidthDp
        val hasTouch = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        val shape = when {
            uiType == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            uiType == Configuration.UI_MODE_TYPE_WATCH -> "watch"
            smallest >= 600 -> "tablet"
            else -> "phone"
        }
        return DeviceShape(shape = shape, hasTouchscreen = hasTouch, smallestScreenWidthDp = smallest)
    }

    /**
     * Runs deviceShape on the main dispatcher. Handheld means a touchscreen plus a phone or tablet
     * shape, so tv and watch shapes are never handheld.
     */
    internal suspend fun detectHandHeld(context: Context): Boolean = withContext(Dispatchers.Main.immediate) {
        val shape = deviceShape(context)
        shape.hasTouchscreen && (shape.shape == "phone" || shape.shape == "tablet")
    }

    // Batch and sentence numbers come from ids like "batch-<n>_sentence_<n>"; the batch number doubles as the group number.
    internal fun contentPosition(itemId: String): ContentPosition {
        // find takes the first match anywhere in the id, so "x_batch-007_sentence_12" gives batch
        // "7" and sentence "12". An all-zero number such as "000" trims to empty and falls back to
        // "000".
        val match = Regex("batch-(\\d+)_sentence_(\\d+)").find(itemId)
        val rawBatch = match?.groupValues?.getOrNull(1) ?: ""
        val rawSentence = match?.groupValues?.getOrNull(2) ?: ""
        val batchNo = rawBatch.trimStart('0').ifBlank { rawBatch }
        val sentenceNo = rawSentence.trimStart('0').ifBlank { rawSentence }
        return ContentPosition(batchNo, batchNo, sentenceNo)
    }

    /**
     * Returns -1 when the battery service cannot be obtained or read.
     */
    internal fun batteryPercent(context: Context): Int {
        return runCatching {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrDefault(-1)
    }

    internal fun JSONObject.putJsonValue(key: String, value: Any?) {
        // A blank key or a null value is skipped without error, which leaves any field already
        // stored under that key unchanged.
        if (key.isBlank() || value == null) return
        // A Float goes to the Object overload of put. Types not listed are stored as their
        // toString text.
        when (value) {
            is Boolean -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Float -> put(key, value)
            is Double -> put(key, value)
            is String -> put(key, value)
            else -> put(key, value.toString())
        }
    }

    internal fun ParseUser.displayPhone(): String? {
        // Prefers the phoneNumber field and falls back to the username. The result can still be
        // null or blank, which the callers check.
        return getString("phoneNumber") ?: username
    }
}
