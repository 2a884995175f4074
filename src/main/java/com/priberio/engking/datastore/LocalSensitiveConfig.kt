/*
 * Keeps an in-memory set of sensitive words for case-insensitive substring checks, backed by a
 * preferences DataStore that also holds a version number and an enabled flag. loadWordsFromLocal
 * fills the state flow from disk, and syncFromParse reads one SensitiveConfig object from Parse,
 * stores its enabled flag, and refetches the SensitiveWord list only when the remote version
 * differs from the stored one. Sync errors and timeouts are logged, not thrown, and leave the
 * in-memory words unchanged.
 */
package com.priberio.engking.datastore

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private val Context.dataStore by preferencesDataStore(name = "sensitive_config")

object LocalSensitiveConfig {
    // This one limit covers both Parse queries and the DataStore writes together.
    private const val REMOTE_SYNC_TIMEOUT_MS = 3000L
    internal val VERSION_KEY = intPreferencesKey("version")
    internal val ENABLED_KEY = booleanPreferencesKey("enabled")
    internal val WORDS_KEY = stringSetPreferencesKey("sensitive_words")

    private val _sensitiveWords = MutableStateFlow<Set<String>>(emptySet())
    val sensitiveWordsFlow: StateFlow<Set<String>> = _sensitiveWords

    private fun updateSensitiveWords(newWords: List<String>) {
        _sensitiveWords.value = newWords.toSet()
    }

    fun getSensitiveWords(): Set<String> = _sensitiveWords.value

    // With words {"foo"}, the text "xFOOy" returns true, because matching is by substring and
    // ignores case; empty text or an empty set returns false at once.
    fun isSensitive(text: String): Boolean {
        val words = _sensitiveWords.value
        if (text.isEmpty() || words.isEmpty()) return false
        return words.any { text.contains(it, ignoreCase = true) }
    }

    suspend fun saveLocalVersion(context: Context, version: Int) {
        context.dataStore.edit { prefs -> prefs[VERSION_KEY] = version }
    }

    fun getLocalVersion(context: Context): Flow<Int> {
        // Reads 0 when no version was saved, so a remote version of 0 never triggers a word fetch.
        return context.dataStore.data.map { prefs -> prefs[VERSION_KEY] ?: 0 }
    }

    suspend fun saveEnabled(context: Context, enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[ENABLED_KEY] = enabled }
    }

    fun getEnabled(context: Context): Flow<Boolean> {
        // A flag that was never saved reads as true.
        return context.dataStore.data.map { prefs -> prefs[ENABLED_KEY] ?: true }
    }

    private suspend fun saveWordsToLocal(context: Context, words: Set<String>) {
        context.dataStore.edit { prefs -> prefs[WORDS_KEY] = words }
    }

    suspend fun loadWordsFromLocal(context: Context) {
        val words = context.dataStore.data.map { prefs -> prefs[WORDS_KEY] ?: emptySet() }.first()
        updateSensitiveWords(words.toList())
    }

    suspend fun syncFromParse(context: Context) = withContext(Dispatchers.IO) {
        val synced = withTimeoutOrNull(REMOTE_SYNC_TIMEOUT_MS) {
            try {
                val localVersion = getLocalVersion(context).first()

                val configQuery = ParseQuery.getQuery<ParseObject>("SensitiveConfig")
                configQuery.limit = 1
                // runInterruptible lets the timeout interrupt the blocking find call.
                val configList = runInterruptible { configQuery.find() }
                // With no config row, nothing is saved and the sync counts as not done.
                val configObj = configList.firstOrNull() ?: return@withTimeoutOrNull false

                val remoteVersion = configObj.getInt("version")
                val enabled = configObj.getBoolean("enabled")
                saveEnabled(context, enabled)

                // Word list is only refetched when the remote version differs from the stored one
                if (remoteVersion != localVersion) {
                    val wordQuery = ParseQuery.getQuery<ParseObject>("SensitiveWord")
                    // At most 1000 words are fetched, and rows without a string "word" field are
                    // dropped.
                    wordQuery.limit = 1000
                    val wordObjects = runInterruptible { wordQuery.find() }
                    val words = wordObjects.mapNotNull { it.getString("word") }
                    updateSensitiveWords(words)
                    saveWordsToLocal(context, words.toSet())
                    // The version is written last, so if an earlier step fails or times out, the
                    // next sync fetches the words again.
                    saveLocalVersion(context, remoteVersion)
                }

                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("SensitiveConfig", "Remote sensitive config sync failed", e)
                false
            }
        }
        // synced is null after a timeout and false when there is no config row or an error occurs.
        if (synced != true) {
            Log.w("SensitiveConfig", "Remote sensitive config sync skipped or timed out")
        }
    }
}
