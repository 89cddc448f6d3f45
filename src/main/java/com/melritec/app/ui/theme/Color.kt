package com.melritec.app.ui.theme

import androidx.compose.ui.graphics.Color

/** App-wide dark background. */
val DarkBackground = Color(0xFF111317)

/** Surface tone used on top of [DarkBackground]. */
val DarkSurface = Color(0xFF181B20)

/** Card / cell background. */
val CardBackground = Color(0xFF22262C)

/** Translucent card background. */
val CardBackgroundAlpha = Color(0xA60B2844)

/** Card border / outline. */
val CardBorder = Color(0xFF343A43)

/** Header / banner background for resume card. */
val ResumeBannerBackground = Color(0xD90D3A5C)

/** Accent border for the resume banner. */
val ResumeBannerBorder = Color(0x666FBFFF)

/** Top bar gradient stop. */
val TopBarGradientStart = Color(0x99000000)

/** Top bar gradient stop (alpha). */
val TopBarGradientEnd = Color(0x00000000)

/** Primary text on dark surfaces. */
val TextPrimary = Color(0xFFF2F4F7)

/** Secondary text. */
val TextSecondary = Color(0xFFC0C6CE)

/** Tertiary metadata text. */
val TextTertiary = Color(0xFF949DAA)

/** Text placed on the accent color (buttons, bubbles). */
val TextOnAccent = Color(0xFF10221D)

/** Light-on-dark text for card titles. */
val TextLight = Color(0xFFF2F4F7)

/** Section header / subtle text. */
val TextSubtle = Color(0xFFB2BBC7)

/** Brand accent — progress bars, active highlights. */
val AccentBlue = Color(0xFFC1E5D5)

/** Softer accent for secondary highlights. */
val AccentBlueSoft = Color(0xFFD6EADF)

/** Transparent highlight tint used for selected and current state. */
val AccentBlueBackground = Color(0x337DBCFF)

/** Narration-phase color (warm). */
val PhaseNarrating = Color(0xFFFF9800)

/** Ready-phase green. */
val PhaseReady = Color(0xFF4CAF50)

/** Transitioning-phase blue. */
val PhaseTransitioning = Color(0xFF2196F3)

/** Semi-transparent dark overlay. */
val OverlayDark = Color(0xB3000000)

/** Semi-transparent black backdrop for subtitle chip. */
val SubtitleBackground = Color(0x80000000)

/** Recording red. */
val RecordingRed = Color(0xFFFF0000)

/** Dot completed. */
val DotCompleted = AccentBlue

/** Dot current. */
val DotCurrent = TextPrimary

/** Dot future. */
val DotFuture = Color(0x6674A2D3)

/** Button outline borders. */
val ButtonOutline = Color(0x6674A2D3)
