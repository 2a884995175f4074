/*
 * Counts one play or pause toggle in the usage-stats preferences by bumping a today counter and a
 * lifetime counter for that direction. ensureDayState runs on the same preferences before any
 * counter is read.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun recordPlayStateToggleBlock(
    preferences: MutablePreferences,
    isPlaying: Boolean
) {
    LocalUsageStats.ensureDayState(preferences)
    // True counts a toggle into play and false counts a pause. A missing key reads as 0, so the
    // first pause of a day stores 1.
    if (isPlaying) {
        val next = (preferences[LocalUsageStats.TODAY_PLAY_TOGGLES_KEY] ?: 0) + 1
        preferences[LocalUsageStats.TODAY_PLAY_TOGGLES_KEY] = next
        val total = (preferences[LocalUsageStats.TOTAL_PLAY_TOGGLES_KEY] ?: 0) + 1
        preferences[LocalUsageStats.TOTAL_PLAY_TOGGLES_KEY] = total
    } else {
        val next = (preferences[LocalUsageStats.TODAY_PAUSE_TOGGLES_KEY] ?: 0) + 1
        preferences[LocalUsageStats.TODAY_PAUSE_TOGGLES_KEY] = next
        val total = (preferences[LocalUsageStats.TOTAL_PAUSE_TOGGLES_KEY] ?: 0) + 1
        preferences[LocalUsageStats.TOTAL_PAUSE_TOGGLES_KEY] = total
    }
}
