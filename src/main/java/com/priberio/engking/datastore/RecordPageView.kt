/*
 * Counts one page view, and one swipe when isSwipe is true, in both today's and total counters,
 * then saves the item's ID and its group, batch and sentence numbers as the last position.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.recordPageView(isSwipe: Boolean, itemId: String) {
    LocalUsageStats.ensureDayState(this)

    // Missing counters start at 0, so the first view stores 1.
    this[LocalUsageStats.TODAY_PAGE_VIEWS_KEY] = (this[LocalUsageStats.TODAY_PAGE_VIEWS_KEY] ?: 0) + 1
    this[LocalUsageStats.TOTAL_PAGE_VIEWS_KEY] = (this[LocalUsageStats.TOTAL_PAGE_VIEWS_KEY] ?: 0) + 1

    if (isSwipe) {
        this[LocalUsageStats.TODAY_SWIPES_KEY] = (this[LocalUsageStats.TODAY_SWIPES_KEY] ?: 0) + 1
        this[LocalUsageStats.TOTAL_SWIPES_KEY] = (this[LocalUsageStats.TOTAL_SWIPES_KEY] ?: 0) + 1
    }

    val position = LocalUsageStats.contentPosition(itemId)
    this[LocalUsageStats.LAST_ITEM_ID_KEY] = itemId
    this[LocalUsageStats.LAST_GROUP_NO_KEY] = position.groupNo
    this[LocalUsageStats.LAST_BATCH_NO_KEY] = position.batchNo
    this[LocalUsageStats.LAST_SENTENCE_NO_KEY] = position.sentenceNo
}
