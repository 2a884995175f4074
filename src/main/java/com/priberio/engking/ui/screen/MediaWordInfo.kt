/*
 * Internal value pair of a word and its fileRank; equality compares both fields.
 */
package com.priberio.engking.ui.screen

internal data class MediaWordInfo(val fileRank: Int, val word: String)
