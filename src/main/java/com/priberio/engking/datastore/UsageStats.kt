package com.priberio.engking.datastore

/**
 * Every field defaults to zero, so UsageStats() gives an all-zero snapshot.
 */
data class UsageStats(
    val todaySeconds: Int = 0,
    val streakDays: Int = 0,
    val viewedCount: Int = 0,
    val todayViewedCount: Int = 0,
    val totalSeconds: Int = 0,

    val todaySessionStarts: Int = 0,
    val todayPageViews: Int = 0,
    val todaySwipes: Int = 0,
    val todayPlayToggles: Int = 0,
    val todayPauseToggles: Int = 0,

    val todayEffectiveViews: Int = 0
)
