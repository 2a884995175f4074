/*
 * Adds playback time to today's and total seconds from the gap between successive ticks. Each call
 * stores its own time as the last tick for the next call to measure from.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun recordPlaybackTickBlock(
    preferences: MutablePreferences,
    isPlaying: Boolean,
    now: Long
) {
    LocalUsageStats.ensureDayState(preferences)
    // While paused, only the tick time moves forward, so time spent paused is never counted once
    // playback resumes.
    if (!isPlaying) {
        preferences[LocalUsageStats.LAST_TICK_MS_KEY] = now
        return
    }

    val last = preferences[LocalUsageStats.LAST_TICK_MS_KEY] ?: now
    // The gap is floored to whole seconds and clamped to 0..5. For example, 2,700 ms gives 2,
    // 12,000 ms gives 5, and a clock that goes backwards gives 0.
    val deltaSec = ((now - last) / 1000L).toInt().coerceIn(0, 5)
    if (deltaSec > 0) {
        val todayNext = (preferences[LocalUsageStats.TODAY_SECONDS_KEY] ?: 0) + deltaSec
        preferences[LocalUsageStats.TODAY_SECONDS_KEY] = todayNext
        val totalNext = (preferences[LocalUsageStats.TOTAL_SECONDS_KEY] ?: 0) + deltaSec
        preferences[LocalUsageStats.TOTAL_SECONDS_KEY] = totalNext
    }
    // The 700 ms left over in the example above is dropped rather than carried to the next tick.
    preferences[LocalUsageStats.LAST_TICK_MS_KEY] = now
}
