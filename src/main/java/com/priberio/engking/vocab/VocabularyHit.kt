/*
 * One catalog word found in a sentence, with its level's details.
 */
package com.priberio.engking.vocab

data class VocabularyHit(
    val word: String,
    val levelId: String,
    val levelName: String,
    val mode: LearningMode,
    val rank: Int
)
