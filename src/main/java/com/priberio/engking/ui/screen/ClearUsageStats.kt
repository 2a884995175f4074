/*
 * Suspending wrapper that only passes the context to LocalUsageStats.clear.
 */
package com.priberio.engking.ui.screen

import android.content.Context
import com.priberio.engking.datastore.LocalUsageStats

suspend fun clearUsageStats(context: Context) {
    LocalUsageStats.clear(context)
}
