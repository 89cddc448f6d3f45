/*
 * Draws one frame of a cast animation across the whole screen, driven by progress from 0 to 1 and
 * styled by outcome: "strong", "weak", or anything else as a faint fallback. Outcome sets
 * intensity, colour and spark count. Progress lifts a shared origin and fades everything out near
 * the end. Every outcome draws a glow, sparks and the strokes redrawn as a glyph.
 */
package com.melritec.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import com.melritec.app.interaction.InkPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@Composable
fun RitualCastEffect(
    outcome: String,
    progress: Float,
    strokes: List<List<InkPoint>>,
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val p = progress.coerceIn(0f, 1f)
        // Zero progress draws nothing.
        if (p <= 0f) return@Canvas
        val strong = outcome == "strong"
        val weak = outcome == "weak"
        val intensity = when {
            strong -> 1f
            weak -> 0.42f
            else -> 0.12f
        }
        // Stays at 1 until p reaches 0.75, then falls to 0 at p = 1; for example, p = 0.9 gives
        // 0.4.
        val fade = (1f - p).times(4f).coerceIn(0f, 1f)
        // Reaches 1 at 60% progress, so the origin stops rising after that.
        val rise = (p / 0.6f).coerceIn(0f, 1f)
        val hand = if (strong) Offset.Zero else Offset(sin(p * 17f) * size.width * 0.07f, 0f)
        // The origin starts at 48% of the height and climbs 20% (strong) or 6%.
        val origin = Offset(size.width * 0.5f + hand.x, size.height * (0.48f - rise * if (strong) 0.20f else 0.06f))
        val gold = Color(if (strong) 0xFFFFD274 else if (weak) 0xFFDBAC60 else 0xFFAD6850)
        val seal = gold.copy(alpha = 0.48f * fade * intensity)
        // For example, a strong cast at p = 0.5 gives 0.555 of the shorter side.
        val wave = size.minDimension * (0.08f + p * 0.95f) * intensity
        drawCircle(Brush.radialGradient(listOf(seal, Color.Transparent), center = origin, radius = max(1f, wave)), wave, origin)

        if (strong) {
            // Each step turns by about 2.4 radians, so the points spread in a spiral.
            repeat(12) { index ->
                val angle = index * 2.39996f
                val distance = size.width * (0.38f + p * 0.55f)
                val center = origin + Offset(cos(angle) * distance, sin(angle) * distance * 0.8f)
                drawCircle(Color(0xFF091019).copy(alpha = (1f - p) * 0.55f), (1f - p) * (size.width * 0.12f), center)
            }
            repeat(3) {
                // Three rings, each wider, thicker and fainter than the last, all start at 13% of
                // the width.
                val r = size.width * ((0.65f + it * 0.15f) * p + 0.13f)
                drawCircle(gold.copy(alpha = fade * (0.5f - it * 0.1f)), r, origin, style = Stroke(1.5f + it))
            }
            repeat(24) {
                val a = it * PI.toFloat() / 12f + p * 0.2f
                drawLine(gold.copy(alpha = fade * 0.55f), origin + Offset(cos(a), sin(a)) * wave * 0.28f, origin + Offset(cos(a), sin(a)) * wave * (0.75f + it % 3 * 0.1f), strokeWidth = if (it % 2 == 0) 2f else 1f)
            }
        }

        val count = if (strong) 100 else if (weak) 34 else 14
        repeat(count) { i ->
            val angle = i * 2.39996f
            // Since i % 9 / 10 runs from 0 to 0.8, the distance is scaled by 0.4 to 1.2.
            val distance = size.width * (0.03f + p * intensity) * (0.4f + (i % 9) / 10f)
            val center = origin + Offset(cos(angle) * distance, sin(angle) * distance - size.height * p * 0.2f * intensity)
            // Weak casts flicker, with alpha between 0.4 and 1.
            val blink = if (weak) 0.4f + 0.6f * abs(sin(p * 22f + i)) else 1f
            drawCircle(gold.copy(alpha = fade * blink), 1.5f + (i % 4), center)
        }

        // The glyph shrinks to 65% of its starting height, and its width stays 0.6 of the height.
        val glyphHeight = size.height * (if (strong) 0.30f else 0.23f) * (1f - p * 0.35f)
        val glyphWidth = glyphHeight * 0.60f
        // In the fallback, even-indexed strokes vanish after 35% progress.
        strokes.forEachIndexed { index, stroke ->
            if (!strong && !weak && p > 0.35f && index % 2 == 0) return@forEachIndexed
            val path = Path()
            // A point at 0.5 lands on the origin, and offsets from 0.5 scale by the glyph box.
            stroke.forEachIndexed { i, point ->
                val x = origin.x + (point.x.toFloat() - 0.5f) * glyphWidth
                val y = origin.y + (point.y.toFloat() - 0.5f) * glyphHeight + if (strong || weak) 0f else index * p * 3f
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            val blink = if (weak) 0.5f + 0.5f * abs(sin(p * 18f + index)) else 1f
            // A wide faint pass draws a halo under the thin bright line that follows.
            drawPath(path, gold.copy(alpha = 0.15f * fade * blink), style = Stroke(2f + 16f * intensity))
            drawPath(path, gold.copy(alpha = fade * blink), style = Stroke(if (strong) 3.8f else 2f))
        }
    }
}
