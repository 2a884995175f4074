/*
 * Two learning modes, which can be parsed from text.
 */
package com.priberio.engking.vocab

enum class LearningMode {
    EXAM,
    FREE;

    companion object {
        fun from(value: String): LearningMode {
            // Matching ignores case, so "FREE" gives FREE; any other text, even empty, gives EXAM.
            return when (value.lowercase()) {
                "free" -> FREE
                else -> EXAM
            }
        }
    }
}
