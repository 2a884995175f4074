/*
 * Pairs a video URI with an optional subtitle URI and a vocabulary profile.
 */
package com.priberio.engking.ui.video

import com.priberio.engking.vocab.SentenceVocabularyProfile

/**
 * When no profile is passed, each instance gets its own newly constructed
 * SentenceVocabularyProfile.
 */
data class VideoItem(
    val videoUri: String,
    val subtitleUri: String?,
    val vocabularyProfile: SentenceVocabularyProfile = SentenceVocabularyProfile()
)
