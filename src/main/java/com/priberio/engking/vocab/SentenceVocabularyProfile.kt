/*
 * Summarizes a sentence's vocabulary hits by difficulty rank.
 */
package com.priberio.engking.vocab

data class SentenceVocabularyProfile(
    val hits: List<VocabularyHit> = emptyList(),
    val unknownWords: List<String> = emptyList()
) {
    /**
     * With no hits, the rank is 0 and the level name is empty.
     */
    val hardestRank: Int = hits.maxByOrNull { it.rank }?.rank ?: 0
    val hardestLevelName: String = hits.maxByOrNull { it.rank }?.levelName.orEmpty()
    /**
     * Highest rank first, then alphabetical, with duplicates dropped and at most five words; for
     * example, hits b:3, a:3, c:1 give [a, b, c].
     */
    val targetWords: List<String> = hits.sortedWith(compareByDescending<VocabularyHit> { it.rank }.thenBy { it.word })
        .map { it.word }
        .distinct()
        .take(5)
}
