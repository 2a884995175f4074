/*
 * Stores the given device ID only when no non-blank ID is already saved.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.getOrCreateDeviceId(created: String) {
    if (get(LocalUsageStats.DEVICE_ID_KEY).isNullOrBlank()) {
        set(LocalUsageStats.DEVICE_ID_KEY, created)
    }
}
