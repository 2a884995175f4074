/*
 * Value type for one menu item; an entry may have no route, since route defaults to null.
 */
package com.priberio.engking.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuEntry(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val available: Boolean,
    val route: String? = null
)
