/*
 * Provides the Context-scoped preferences DataStore holding usage counters and upload baselines.
 */
package com.priberio.engking.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.usageStatsStore by preferencesDataStore(name = "usage_stats")
