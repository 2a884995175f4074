/*
 * Records the date, per-day totals and time in milliseconds of the latest upload into preferences,
 * replacing whatever the previous upload left there.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.writeLearningSummary(
    date: String,
    seconds: Int,
    viewedCount: Int,
    sessionStarts: Int,
    pageViews: Int,
    swipes: Int,
    effectiveViewedCount: Int,
    uploadMs: Long
) {
    // All eight keys are set together, so a read sees one upload's values. They are stored as
    // given, without range checks.
    this[LocalUsageStats.LAST_UPLOAD_DATE_KEY] = date
    this[LocalUsageStats.LAST_UPLOAD_TODAY_SECONDS_KEY] = seconds
    this[LocalUsageStats.LAST_UPLOAD_TODAY_VIEWED_COUNT_KEY] = viewedCount
    this[LocalUsageStats.LAST_UPLOAD_TODAY_SESSION_STARTS_KEY] = sessionStarts
    this[LocalUsageStats.LAST_UPLOAD_TODAY_PAGE_VIEWS_KEY] = pageViews
    this[LocalUsageStats.LAST_UPLOAD_TODAY_SWIPES_KEY] = swipes
    this[LocalUsageStats.LAST_UPLOAD_TODAY_EFFECTIVE_VIEWED_COUNT_KEY] = effectiveViewedCount
    this[LocalUsageStats.LAST_UPLOAD_MS_KEY] = uploadMs
}
