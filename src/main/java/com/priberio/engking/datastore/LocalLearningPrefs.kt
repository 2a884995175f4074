/*
 * Keeps a learner's selected goal id, word scope and a per-goal set of viewed item ids in their
 * own Preferences DataStore. Each reader maps the store's data into a Flow that substitutes a
 * default when its key is absent, so collectors see a new value after each write. Writers go
 * through edit, which applies each change atomically.
 */
package com.priberio.engking.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 本地学习偏好，与应用内其它 DataStore 分文件存放。
 */
internal val Context.learningPrefsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "learning_prefs"
)

object LocalLearningPrefs {
    // Scope options stored in DataStore.
    const val WORD_SCOPE_NEW: String = "new"
    const val WORD_SCOPE_ALL: String = "all"

    private val SELECTED_GOAL_ID_KEY = stringPreferencesKey("selected_goal_id")
    private val WORD_SCOPE_KEY = stringPreferencesKey("word_scope")

    // The default only fills in while no goal is stored and is never written back.
    fun selectedGoalIdFlow(context: Context, defaultGoalId: String): Flow<String> {
        return context.learningPrefsDataStore.data
            .map { prefs -> prefs[SELECTED_GOAL_ID_KEY] ?: defaultGoalId }
    }

    suspend fun setSelectedGoalId(context: Context, goalId: String) {
        context.learningPrefsDataStore.edit { prefs ->
            prefs[SELECTED_GOAL_ID_KEY] = goalId
        }
    }

    // Any string passed to setWordScope is returned as is; WORD_SCOPE_NEW appears only when
    // nothing is stored.
    fun wordScopeFlow(context: Context): Flow<String> {
        return context.learningPrefsDataStore.data
            .map { prefs -> prefs[WORD_SCOPE_KEY] ?: WORD_SCOPE_NEW }
    }

    suspend fun setWordScope(context: Context, scope: String) {
        context.learningPrefsDataStore.edit { prefs ->
            prefs[WORD_SCOPE_KEY] = scope
        }
    }

    // Goal "g1" maps to key "viewed_item_ids_g1", so each goal id has a separate set.
    private fun viewedItemsKey(goalId: String) =
        stringSetPreferencesKey("viewed_item_ids_$goalId")

    fun viewedItemIdsFlow(context: Context, goalId: String): Flow<Set<String>> {
        val key = viewedItemsKey(goalId)
        return context.learningPrefsDataStore.data
            .map { prefs -> prefs[key] ?: emptySet() }
    }

    // Reading and writing inside one edit keeps concurrent marks from dropping items, and marking
    // an already viewed id leaves the set unchanged.
    suspend fun markViewed(context: Context, goalId: String, itemId: String) {
        val key = viewedItemsKey(goalId)
        context.learningPrefsDataStore.edit { prefs ->
            prefs[key] = (prefs[key] ?: emptySet()) + itemId
        }
    }

    // Once the key is gone, viewedItemIdsFlow for this goal emits an empty set again.
    suspend fun clearViewed(context: Context, goalId: String) {
        val key = viewedItemsKey(goalId)
        context.learningPrefsDataStore.edit { prefs ->
            prefs.remove(key)
        }
    }
}
