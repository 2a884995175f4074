/*
 * Sends one usage event as a JSON POST, but only when LocalUsageStats.canCollectUsageStats allows
 * it. The body combines the event name, a fresh random id, the install id, the current Parse user,
 * build and device details, battery, screen shape, the last stored item, group, batch and sentence
 * positions from the usage-stats DataStore, and then the caller's extras. The call uses execute(),
 * which blocks the calling thread until the response arrives.
 */
package com.priberio.engking.datastore

import android.content.Context
import android.os.Build
import com.parse.ParseUser
import kotlinx.coroutines.flow.first
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID

suspend fun uploadAppEvent(
    context: Context,
    eventName: String,
    extra: Map<String, Any?> = emptyMap()
) {
    val appContext = context.applicationContext
    // Returning here means no store is read, no body is built and no request is made.
    if (!LocalUsageStats.canCollectUsageStats(appContext)) return

    // first() takes one snapshot of the stored preferences, so writes made after this point do not
    // appear in this event.
    val preferences = appContext.usageStatsStore.data.first()
    val installId = LocalUsageStats.getOrCreateDeviceId(appContext)
    val handheld = LocalUsageStats.detectHandHeld(appContext)

    val body = JSONObject()
    val currentUser = ParseUser.getCurrentUser()
    body.put("event", eventName)
    body.put("app", "engking")
    // A new UUID on every call makes each payload distinct, even for identical events.
    body.put("rand", UUID.randomUUID().toString())
    body.put("deviceId", installId)
    // With no signed-in user, userId and phoneNumber are sent as empty strings rather than left
    // out.
    body.put("userId", currentUser?.objectId.orEmpty())
    body.put("phoneNumber", currentUser?.let { with(LocalUsageStats) { it.displayPhone() } }.orEmpty())
    body.put("date", LocalUsageStats.todayString())
    body.put("platform", "android")
    body.put("os", Build.VERSION.RELEASE.orEmpty())
    body.put("sdk", Build.VERSION.SDK_INT)
    body.put("model", Build.MODEL.orEmpty())
    body.put("manufacturer", Build.MANUFACTURER.orEmpty())
    body.put("packageName", appContext.packageName)
    body.put("appVersion", LocalUsageStats.appVersionName(appContext))
    body.put("battery", LocalUsageStats.batteryPercent(appContext))
    val deviceShape = LocalUsageStats.deviceShape(appContext)
    body.put("deviceShape", deviceShape.shape)
    body.put("handheld", handheld)
    body.put("isLikelyHandheld", handheld)
    body.put("hasTouchscreen", deviceShape.hasTouchscreen)
    body.put("smallestScreenWidthDp", deviceShape.smallestScreenWidthDp)
    // Position keys that were never stored are sent as empty strings.
    body.put("lastItemId", preferences[LocalUsageStats.LAST_ITEM_ID_KEY].orEmpty())
    body.put("groupNo", preferences[LocalUsageStats.LAST_GROUP_NO_KEY].orEmpty())
    body.put("batchNo", preferences[LocalUsageStats.LAST_BATCH_NO_KEY].orEmpty())
    body.put("sentenceNo", preferences[LocalUsageStats.LAST_SENTENCE_NO_KEY].orEmpty())
    // Extras are written after all built-in fields, and putJsonValue decides how each value is
    // encoded.
    extra.forEach { (key, value) ->
        with(LocalUsageStats) { body.putJsonValue(key, value) }
    }

    val request = Request.Builder()
        .url("https://stats.usage.example/collect")
        .post(body.toString().toRequestBody(LocalUsageStats.jsonMediaType))
        .build()
    // Upload failures are ignored.
    runCatching {
        // The response body is never read; closing it releases the connection.
        LocalUsageStats.httpClient.newCall(request).execute().close()
    }
}
