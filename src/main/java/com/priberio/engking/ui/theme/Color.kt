/*
 * Defines paired light and dark colour constants that the theme feeds into its Material 3 colour
 * schemes. Each light value has a dark counterpart with the same role.
 */
package com.priberio.engking.ui.theme

import androidx.compose.ui.graphics.Color

// Minimal, friendly palette (light)
val AppPrimaryLight = Color(0xFF565656)
val AppSecondaryLight = Color(0xFF727272)
val AppTertiaryLight = Color(0xFFE6B531)
val AppBackgroundLight = Color(0xFFF6F6F6)
val AppSurfaceLight = Color(0xFFFFFFFF)
val AppSurfaceVariantLight = Color(0xFFF1F1F1)
val AppOutlineLight = Color(0xFFE3E3E3)
val AppOnLight = Color(0xFF565656)
val AppOnMutedLight = Color(0xFF727272)

// Minimal, friendly palette (dark)
val AppPrimaryDark = Color(0xFFE8E8E8)
val AppSecondaryDark = Color(0xFFCFCFCF)
/**
 * Same value as the light tertiary, so the accent stays unchanged across themes.
 */
val AppTertiaryDark = Color(0xFFE6B531)
val AppBackgroundDark = Color(0xFF151515)
val AppSurfaceDark = Color(0xFF202020)
val AppSurfaceVariantDark = Color(0xFF2B2B2B)
val AppOutlineDark = Color(0xFF4A4A4A)
val AppOnDark = Color(0xFFF5F5F5)
val AppOnMutedDark = Color(0xFFC8C8C8)
