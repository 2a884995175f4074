/*
 * Maps each incoming Preferences snapshot to a UsageStats and forwards it downstream, one output
 * per input, in the same order.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences into UsageStats.
 */
internal class StatsFlowCollector(
    private val downstream: FlowCollector<UsageStats>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any absent counter reads as 0. The viewed-count fields are the sizes of stored sets
        // rather than stored numbers, so a today viewed set holding 3 entries yields a count of 3,
        // and a missing set yields 0.
        val stats = UsageStats(
            todayUseSeconds = value[LocalUsageStats.TODAY_SECONDS_KEY] ?: 0,
            streakDays = value[LocalUsageStats.STREAK_DAYS_KEY] ?: 0,
            totalViewedCount = value[LocalUsageStats.VIEWED_ITEMS_KEY]?.size ?: 0,
            todayViewedCount = value[LocalUsageStats.TODAY_VIEWED_ITEMS_KEY]?.size ?: 0,
            totalUseSeconds = value[LocalUsageStats.TOTAL_SECONDS_KEY] ?: 0,
            todaySessionStarts = value[LocalUsageStats.TODAY_SESSION_STARTS_KEY] ?: 0,
            todayPageViews = value[LocalUsageStats.TODAY_PAGE_VIEWS_KEY] ?: 0,
            todaySwipes = value[LocalUsageStats.TODAY_SWIPES_KEY] ?: 0,
            todayPlayToggles = value[LocalUsageStats.TODAY_PLAY_TOGGLES_KEY] ?: 0,
            todayPauseToggles = value[LocalUsageStats.TODAY_PAUSE_TOGGLES_KEY] ?: 0,
            todayEffectiveViewCount = value[LocalUsageStats.TODAY_EFFECTIVE_VIEW_ITEMS_KEY]?.size ?: 0
        )
        // This suspends until the downstream collector has handled the value, so the pace of the
        // upstream collection follows the consumer.
        downstream.emit(stats)
    }
}
