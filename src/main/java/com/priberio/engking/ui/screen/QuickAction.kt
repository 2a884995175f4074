/*
 * Bundles a quick action's texts, icon, optional route and logout flag.
 */
package com.priberio.engking.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

internal data class QuickAction(val title: String, val subtitle: String, val icon: ImageVector, val route: String?, val isLogout: Boolean = false)
