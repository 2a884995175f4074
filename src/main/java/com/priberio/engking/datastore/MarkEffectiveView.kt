/*
 * Adds an item ID to the all-time and today's effective-view sets after ensureDayState runs;
 * marking the same item again leaves both sets unchanged.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.markEffectiveView(itemId: String) {
    LocalUsageStats.ensureDayState(this)
    val old = this[LocalUsageStats.EFFECTIVE_VIEW_ITEMS_KEY].orEmpty().toMutableSet()
    old += itemId
    this[LocalUsageStats.EFFECTIVE_VIEW_ITEMS_KEY] = old

    val todaySet = this[LocalUsageStats.TODAY_EFFECTIVE_VIEW_ITEMS_KEY].orEmpty().toMutableSet()
    todaySet += itemId
    this[LocalUsageStats.TODAY_EFFECTIVE_VIEW_ITEMS_KEY] = todaySet
}
