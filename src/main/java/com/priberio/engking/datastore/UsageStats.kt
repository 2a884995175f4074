/*
 * Holds an immutable snapshot of integer usage counters, most paired as a today value and a
 * running total; no field is computed or checked against another here.
 */
package com.priberio.engking.datastore

/**
 * Every field defaults to zero, so UsageStats() gives an empty baseline; since all fields are val,
 * changing a counter means making a new instance with copy().
 */
data class UsageStats(
    val todayUseSeconds: Int = 0,
    val streakDays: Int = 0,
    val totalViewedCount: Int = 0,
    val todayViewedCount: Int = 0,
    val totalUseSeconds: Int = 0,

    val todaySessionStarts: Int = 0,
    val totalSessionStarts: Int = 0,
    val todayPageViews: Int = 0,
    val totalPageViews: Int = 0,
    val todaySwipes: Int = 0,
    val totalSwipes: Int = 0,
    val todayPlayToggles: Int = 0,
    val totalPlayToggles: Int = 0,
    val todayPauseToggles: Int = 0,
    val totalPauseToggles: Int = 0,

    val todayEffectiveViewCount: Int = 0,
    val totalEffectiveViewCount: Int = 0
)
