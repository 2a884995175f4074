/*
 * Records an item ID in the all-time and today's viewed sets; each stored set is copied to a
 * mutable set, extended, then written back.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.markViewed(itemId: String) {
    LocalUsageStats.ensureDayState(this)
    val old = this[LocalUsageStats.VIEWED_ITEMS_KEY].orEmpty().toMutableSet()
    old += itemId
    this[LocalUsageStats.VIEWED_ITEMS_KEY] = old

    val todaySet = this[LocalUsageStats.TODAY_VIEWED_ITEMS_KEY].orEmpty().toMutableSet()
    todaySet += itemId
    this[LocalUsageStats.TODAY_VIEWED_ITEMS_KEY] = todaySet
}
