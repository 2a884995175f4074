/*
 * Wraps Compose content in a Material 3 theme whose colour scheme is one of two fixed schemes
 * chosen by the dark flag, which defaults to the system setting. Outside the editor preview it
 * also paints the activity's status and navigation bars in the scheme's colours and sets their
 * icon contrast to match.
 */
package com.priberio.engking.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Primary, secondary and tertiary content is drawn in the dark background colour, so text on these
 * light accents stays dark.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AppPrimaryDark,
    onPrimary = AppBackgroundDark,
    secondary = AppSecondaryDark,
    onSecondary = AppBackgroundDark,
    tertiary = AppTertiaryDark,
    onTertiary = AppBackgroundDark,
    background = AppBackgroundDark,
    onBackground = AppOnDark,
    surface = AppSurfaceDark,
    onSurface = AppOnDark,
    surfaceVariant = AppSurfaceVariantDark,
    onSurfaceVariant = AppOnMutedDark,
    outline = AppOutlineDark,
)

private val LightColorScheme = lightColorScheme(
    primary = AppPrimaryLight,
    onPrimary = Color.White,
    secondary = AppSecondaryLight,
    onSecondary = Color.White,
    tertiary = AppTertiaryLight,
    onTertiary = Color.White,
    background = AppBackgroundLight,
    onBackground = AppOnLight,
    surface = AppSurfaceLight,
    onSurface = AppOnLight,
    surfaceVariant = AppSurfaceVariantLight,
    onSurfaceVariant = AppOnMutedLight,
    outline = AppOutlineLight,
)

@Composable
fun LearnEnglishTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {

    val colorScheme = when {
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    val view = LocalView.current
    // In the layout preview the view has no Activity window to change, so the bar updates run only
    // on a device.
    if (!view.isInEditMode) {
        // SideEffect runs after every committed composition, keeping the bars in step with the
        // scheme chosen above.
        SideEffect {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val window = (view.context as Activity).window
                // Status bar in the surface colour (white in the light theme)
                window.statusBarColor = colorScheme.surface.toArgb()
                // Navigation bar in the background colour (light gray in the light theme)
                window.navigationBarColor = colorScheme.background.toArgb()
                // Light appearance gives dark bar icons for the pale light-theme bars, and the
                // dark theme gets light icons.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
