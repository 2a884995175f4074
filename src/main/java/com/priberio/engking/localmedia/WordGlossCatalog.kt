/*
 * Adds glosses after the words of a sentence, using a map read once from a JSON asset and then
 * cached. glossSentence gets the map from glosses, which loads it through loadGlosses on first
 * use, then splits the sentence with tokenRegex and rebuilds it token by token.
 */
package com.priberio.engking.localmedia

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Locale

internal object WordGlossCatalog {

    private const val assetName = "controlled_word_glosses.json"

    @Volatile
    private var cachedGlosses: Map<String, String>? = null

    /**
     * Appends the known gloss, in full-width parentheses, after each word of [sentence].
     */
    fun glossSentence(context: Context, sentence: String): String {
        val glosses = glosses(context)
        // The tokens cover every character, so joining them with no separator rebuilds the input;
        // "Hi, you" splits into "Hi", ",", " " and "you".
        return tokenRegex.findAll(sentence).joinToString(separator = "") { match ->
            val token = match.value
            if (token.firstOrNull()?.isLetter() != true) {
                token
            } else {
                // Keys were lowercased at load, so "Apple" matches the entry for "apple".
                val gloss = glosses[token.lowercase()]
                if (gloss.isNullOrBlank()) token else "$token（$gloss）"
            }
        }
    }

    private fun glosses(context: Context): Map<String, String> {
        cachedGlosses?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two threads racing past the first check load the
            // asset only once.
            cachedGlosses?.let { return it }
            return loadGlosses(context).also { cachedGlosses = it }
        }
    }

    private fun loadGlosses(context: Context): Map<String, String> {
        return try {
            val text = context.assets.open(assetName)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val json = JSONObject(text)
            buildMap {
                json.keys().forEach { key ->
                    put(key.lowercase(), json.getString(key))
                }
            }
        } catch (error: Exception) {
            Log.e("WordGlossCatalog", "Failed to load $assetName", error)
            // This empty map is cached like a loaded one, so a failed load is never retried.
            emptyMap()
        }
    }

    // Words (with an optional apostrophe part), runs of other non-space characters, or whitespace.
    private val tokenRegex = Regex("[A-Za-z]+(?:'[A-Za-z]+)?|[^A-Za-z\\s]+|\\s+")
}
