/*
 * Reports whether the text contains any non-blank word from the set as a case-insensitive
 * substring, returning false for blank text or an empty set.
 */
package com.priberio.engking.localmedia

fun containsSensitiveWord(text: String, sensitiveWords: Set<String>): Boolean {
    if (text.isBlank()) return false
    if (sensitiveWords.isEmpty()) return false

    for (w in sensitiveWords) {
        if (w.isBlank()) continue
        if (text.contains(w, ignoreCase = true)) return true
    }
    return false
}
