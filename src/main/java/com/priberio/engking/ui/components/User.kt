/*
 * Immutable profile record with three text fields and two image URLs, compared by value.
 */
package com.priberio.engking.ui.components

data class User(
    val name: String,
    val bio: String,
    val location: String,
    val profileImageUrl: String,
    val coverImageUrl: String,
)
