/*
 * Counts one session start in both today's and the lifetime counters, after ensureDayState has run
 * on the same preferences. An absent counter starts from 0.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun recordSessionStartBlock(preferences: MutablePreferences) {
    LocalUsageStats.ensureDayState(preferences)
    val todayNext = (preferences[LocalUsageStats.TODAY_SESSION_STARTS_KEY] ?: 0) + 1
    preferences[LocalUsageStats.TODAY_SESSION_STARTS_KEY] = todayNext
    val totalNext = (preferences[LocalUsageStats.TOTAL_SESSION_STARTS_KEY] ?: 0) + 1
    preferences[LocalUsageStats.TOTAL_SESSION_STARTS_KEY] = totalNext
}
