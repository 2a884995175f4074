/*
 * Loads the vocabulary levels from a bundled JSON asset once, caches them and matches words
 * against them. levels() is the only path to the cache, and both lookups call it before doing
 * anything else. Each lookup can filter by mode, then matches lowercase words against each level's
 * word set in rank order. A failed parse yields an empty list, and that list is cached too, so
 * later calls do not retry the load.
 */
package com.priberio.engking.vocab

import android.content.Context
import android.util.Log
import org.json.JSONObject

object VocabularyCatalog {

    private const val assetName = "vocabulary_catalog.json"
    private val tokenRegex = Regex("")

    /**
     * Volatile lets the unlocked fast-path read in levels() see a list that another thread wrote
     * inside the synchronized block.
     */
    @Volatile
    private var cachedLevels: List<VocabularyLevel>? = null

    /**
     * Double-checked locking: the second null check inside synchronized stops two threads that
     * both missed the fast path from each parsing the asset.
     */
    fun levels(context: Context): List<VocabularyLevel> {
        cachedLevels?.let { return it }
        return synchronized(this) {
            cachedLevels ?: loadLevels(context).also { cachedLevels = it }
        }
    }

    fun profileSentence(
        context: Context,
        sentence: String,
        mode: LearningMode? = null
    ): SentenceVocabularyProfile {
        val levels = levels(context)
        // Levels are sorted by ascending rank and putIfAbsent keeps the first level it sees, so a
        // word listed in ranks 1 and 3 maps to rank 1. This map is rebuilt on every call.
        val levelByWord = buildMap<String, VocabularyLevel> {
            levels
                .filter { mode == null || it.mode == mode }
                .forEach { level ->
                    level.words.forEach { word -> putIfAbsent(word, level) }
                }
        }

        val tokens = tokenize(sentence)
        // distinctBy keeps each word's first occurrence, so hits follow sentence order without
        // repeats.
        val hits = tokens.mapNotNull { token ->
            levelByWord[token]?.let { level ->
                VocabularyHit(
                    word = token,
                    levelId = level.id,
                    levelName = level.name,
                    mode = level.mode,
                    rank = level.rank
                )
            }
        }.distinctBy { it.word }
        // Tokens are deduplicated before the cap, so at most 12 distinct unknown words are
        // returned, in order of first appearance.
        val unknown = tokens
            .filter { it !in levelByWord }
            .distinct()
            .take(12)

        return SentenceVocabularyProfile(
            hits = hits,
            unknownWords = unknown
        )
    }

    fun firstLevelForWord(
        context: Context,
        word: String,
        mode: LearningMode? = null
    ): VocabularyLevel? {
        // Unlike profileSentence, this expands the word into several candidate spellings, and the
        // lowest-ranked level containing any candidate wins.
        val candidates = normalizedWordCandidates(word)
        return levels(context)
            .filter { mode == null || it.mode == mode }
            .firstOrNull { level -> candidates.any { level.words.contains(it) } }
    }

    private fun normalizedWordCandidates(word: String): Set<String> {
        val base = word.lowercase()
            .trim(*charArrayOf())
            .replace(Regex(""), "")
            .replace(" ", "-")
        val results = mutableSetOf<String>()
        // Blank input gives an empty set, so firstLevelForWord returns null.
        if (base.isBlank()) return results
        results.add(base)
        results.add(base.replace("-", ""))
        if (base.endsWith("") && base.length > 3) {
            results.add(base.dropLast(3) + "")
        }
        if (base.endsWith("") && base.length > 2) {
            results.add(base.dropLast(2))
        }
        if (base.endsWith("") && base.length > 3) {
            results.add(base.dropLast(1))
        }
        if (base.endsWith("") && base.length > 4) {
            val stem = base.dropLast(3)
            results.add(stem)
            // A stem ending in a doubled letter is also tried with one letter dropped, so "stopp"
            // adds "stop".
            if (stem.length >= 2 && stem[stem.length - 1] == stem[stem.length - 2]) {
                results.add(stem.dropLast(1))
            }
            results.add(stem + "")
        }
        if (base.endsWith("") && base.length > 3) {
            val stem = base.dropLast(2)
            results.add(stem)
            if (stem.length >= 2 && stem[stem.length - 1] == stem[stem.length - 2]) {
                results.add(stem.dropLast(1))
            }
            results.add(stem + "")
        }
        return results
    }

    /**
     * Words are lowercased here to match the lowercased lookup keys, and mode defaults to "exam"
     * when it is absent. A missing asset, malformed JSON or missing key is logged and becomes an
     * empty list.
     */
    private fun loadLevels(context: Context): List<VocabularyLevel> {
        return try {
            val jsonText = context.assets.open(assetName)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val root = JSONObject(jsonText)
            val array = root.getJSONArray("levels")
            val parsed = mutableListOf<VocabularyLevel>()

            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val wordArray = item.getJSONArray("words")
                val words = buildSet {
                    for (j in 0 until wordArray.length()) {
                        add(wordArray.getString(j).lowercase())
                    }
                }
                parsed.add(
                    VocabularyLevel(
                        id = item.getString(""),
                        name = item.getString("name"),
                        mode = LearningMode.from(item.optString("mode", "exam")),
                        rank = item.getInt("rank"),
                        words = words
                    )
                )
            }

            // Both lookups rely on this rank order for their first match, and because sortedBy is
            // stable, equal ranks keep their file order.
            parsed.sortedBy { it.rank }
        } catch (error: Exception) {
            Log.e("VocabularyCatalog", "Failed to load $assetName", error)
            emptyList()
        }
    }

    /**
     * Lowercasing matches the catalog's lowercased words, and tokens of one character are
     * discarded.
     */
    private fun tokenize(sentence: String): List<String> {
        return tokenRegex.findAll(sentence)
            .map { it.value.lowercase().trim(*charArrayOf()) }
            .filter { it.length > 1 }
            .toList()
    }
}
