package com.priberio.engking.ui.screen

import android.content.Context
import com.priberio.engking.datastore.LocalSensitiveConfig

/**
 * Suspends until the sync returns, so call it from a coroutine.
 */
internal suspend fun syncSensitiveConfig(context: Context) {
    // sync the sensitive-word config from Parse
    LocalSensitiveConfig.syncFromParse(context)
}
