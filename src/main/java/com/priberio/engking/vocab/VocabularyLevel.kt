/*
 * A ranked, mode-tagged set of lowercase words parsed from the asset.
 */
package com.priberio.engking.vocab

data class VocabularyLevel(
    val id: String,
    val name: String,
    val mode: LearningMode,
    val rank: Int,
    val words: Set<String>
)
