package com.priberio.engking.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences into UsageStats.
 */
internal class StatsFlowCollector<T>(
    private val downstream: FlowCollector<UsageStats>
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Unchecked cast holds only when T is Preferences, as StatsFlow supplies; any other type
        // throws ClassCastException here.
        val prefs = value as Preferences
        // Absent keys read as 0; item fields report the size of the stored collection, not a
        // stored count.
        val stats = UsageStats(
            todayUseSeconds = prefs[LocalUsageStats.TODAY_SECONDS_KEY] ?: 0,
            streakDays = prefs[LocalUsageStats.STREAK_DAYS_KEY] ?: 0,
            totalViewedCount = prefs[LocalUsageStats.VIEWED_ITEMS_KEY]?.size ?: 0,
            todayViewedCount = prefs[LocalUsageStats.TODAY_VIEWED_ITEMS_KEY]?.size ?: 0,
            totalUseSeconds = prefs[LocalUsageStats.TOTAL_SECONDS_KEY] ?: 0,
            todaySessionStarts = prefs[LocalUsageStats.TODAY_SESSION_STARTS_KEY] ?: 0,
            todayPageViews = prefs[LocalUsageStats.TODAY_PAGE_VIEWS_KEY] ?: 0,
            todaySwipes = prefs[LocalUsageStats.TODAY_SWIPES_KEY] ?: 0,
            todayPlayToggles = prefs[LocalUsageStats.TODAY_PLAY_TOGGLES_KEY] ?: 0,
            todayPauseToggles = prefs[LocalUsageStats.TODAY_PAUSE_TOGGLES_KEY] ?: 0,
            todayEffectiveViewCount = prefs[LocalUsageStats.TODAY_EFFECTIVE_VIEW_ITEMS_KEY]?.size ?: 0
        )
        downstream.emit(stats)
    }
}
