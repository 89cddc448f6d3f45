package com.melritec.app.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles left out here, including onError and the tertiary and error containers, keep the
 * darkColorScheme defaults rather than colors from this package.
 */
private val WxgxDarkColorScheme = darkColorScheme(
    // Primary slot.
    primary = AccentBlue,
    onPrimary = TextOnAccent,
    primaryContainer = CardBackground,
    onPrimaryContainer = TextPrimary,

    // Secondary / tertiary accents.
    secondary = AccentBlueSoft,
    onSecondary = TextOnAccent,
    secondaryContainer = DarkSurface,
    onSecondaryContainer = TextSecondary,
    tertiary = AccentBlueSoft,

    // Surfaces / backgrounds — theme-owned roles that flow into Scaffold containers and dialogs.
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = CardBackground,
    onSurfaceVariant = TextSecondary,
    error = RecordingRed,
    outline = CardBorder,
)

/**
 * Label styles set no color, so text using them takes the surrounding content color, such as
 * onPrimary inside a filled button. Headline, title and body styles fix their color, which
 * overrides the content color of whatever container they sit in when a Text names them. Roles not
 * listed keep Material 3 defaults.
 */
private val WxgxTypography = Typography(
    // Theme-owned text roles used by shared M3 text surfaces.
    headlineLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 40.sp,
        color = TextPrimary,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        color = TextLight,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 19.sp,
        lineHeight = 24.sp,
        color = TextLight,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        color = TextPrimary,
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        color = TextSecondary,
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = TextSubtle,
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        color = TextTertiary,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 14.sp,
    ),
)

/**
 * Top-level theme wrapper for the app.
 *
 * Applies the dark color scheme and typography for theme-owned roles.
 *
 * Composables that need non-theme-role colors (accent blue for progress bars,
 * background gradients, dynamic phase colors) read the color constants in
 * this package directly.
 */
@Composable
fun WxgxTheme(
    content: @Composable () -> Unit,
) {
    // The dark scheme is always applied, whatever the system light or dark setting, and no dynamic
    // color is used.
    MaterialTheme(
        colorScheme = WxgxDarkColorScheme,
        typography = WxgxTypography,
    ) {
        // The default text style carries no color, so a Text with none of its own takes the
        // content color of where it sits.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = Color.Unspecified), content = content)
    }
}
