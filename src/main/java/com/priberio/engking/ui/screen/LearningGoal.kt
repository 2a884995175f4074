/*
 * Goal value type: maxRank may be null, and kind and strictVocabulary have defaults.
 */
package com.priberio.engking.ui.screen

data class LearningGoal(
    val id: String,
    val label: String,
    val maxRank: Int?,
    val kind: String = "system",
    val strictVocabulary: Boolean = true
)
