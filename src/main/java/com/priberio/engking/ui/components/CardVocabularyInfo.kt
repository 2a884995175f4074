package com.priberio.engking.ui.components

/**
 * 卡片上的生词信息
 */
internal data class CardVocabularyInfo(
    val word: String
)
