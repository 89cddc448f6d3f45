/*
 * Maps the library screens' color names onto the app's theme colors and wraps content in the app
 * theme, so these screens share its palette.
 */
package com.melritec.app.ui.screens

import androidx.compose.runtime.Composable
import com.melritec.app.ui.theme.CardBorder
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextTertiary
import com.melritec.app.ui.theme.WxgxTheme

val Paper = DarkBackground
val Ink = TextPrimary
val InkMuted = TextTertiary
val InkRule = CardBorder

@Composable
fun LibraryTheme(content: @Composable () -> Unit) = WxgxTheme(content)
