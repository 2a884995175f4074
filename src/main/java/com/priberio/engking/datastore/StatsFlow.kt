/*
 * Presents stored preferences as a flow of UsageStats. It routes the upstream collection through a
 * StatsFlowCollector, so each Preferences snapshot produces exactly one UsageStats value.
 */
package com.priberio.engking.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that converts Preferences to UsageStats.
 */
internal class StatsFlow(
    private val upstream: Flow<Preferences>
) : Flow<UsageStats> {
    override suspend fun collect(collector: FlowCollector<UsageStats>) {
        upstream.collect(StatsFlowCollector(collector))
    }
}
