/*
 * Draws a bottom tab bar with three tabs and the stroked glyphs they show. ConsoleNavigation keeps
 * no selection state of its own: it marks the tab whose index equals `selected` as active and
 * reports taps through onSelect, so the caller must pass the new index back for the bar to change.
 * Each tab draws its glyph with ConsoleIcon, which paints outlines on a small canvas at positions
 * given as fractions of its size. The active tab gets a card background, accent colours and a
 * full-size icon, while the other tabs shrink slightly.
 */
package com.melritec.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.CardBackground
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.DarkSurface
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextTertiary
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun ConsoleIcon(kind: String, color: Color, modifier: Modifier = Modifier) {
    // Only kind "settings" gets a content description here; the tab glyphs get none and rely on
    // the Text below them.
    Canvas(modifier.size(22.dp).semantics { if (kind == "settings") contentDescription = "设置" }) {
        // Every coordinate is a fraction of w or h, so each glyph scales with the canvas.
        val w = size.width; val h = size.height
        // s.width is reused as the drawLine width so that lines match the stroked outlines.
        val s = Stroke(1.6.dp.toPx())
        when (kind) {
            "search" -> {
                // The lens ring has radius .27w around (.4, .4), so its edge at 45° lies near
                // .59w; the handle starts at .61w, just outside the ring.
                drawCircle(color, w * .27f, Offset(w * .4f, h * .4f), style = s)
                drawLine(color, Offset(w * .61f, h * .61f), Offset(w * .88f, h * .88f), s.width)
            }
            "discover" -> {
                drawCircle(color, w * .39f, center, style = s)
                // A closed four-point path drawn as an outline inside the ring.
                val p = Path().apply { moveTo(w * .64f, h * .29f); lineTo(w * .56f, h * .56f); lineTo(w * .29f, h * .7f); lineTo(w * .43f, h * .43f); close() }
                drawPath(p, color, style = s)
            }
            "library" -> {
                // With i = 0 and 1 the rectangles start at x = .13w and .44w and are each .21w
                // wide, which leaves a .10w gap between them.
                repeat(2) { i ->
                    drawRoundRect(
                        color,
                        Offset(w * (.13f + i * .31f), h * .2f),
                        Size(w * .21f, h * .62f),
                        CornerRadius(w * .025f),
                        style = s
                    )
                }
                // A slanted stroke to the right of the two rectangles.
                drawLine(color, Offset(w * .76f, h * .22f), Offset(w * .91f, h * .81f), s.width)
            }
            "profile" -> {
                drawCircle(color, w * .16f, Offset(w * .5f, h * .29f), style = s)
                // Start 180° with sweep 180° draws only the upper half of an oval whose top is at
                // .55h, so the half of the oval below the canvas is never drawn.
                drawArc(color, 180f, 180f, false, Offset(w * .17f, h * .55f), Size(w * .66f, h * .5f), style = s)
            }
            else -> {
                // Fallback: gear-like icon with eight spokes
                drawCircle(color, w * .30f, center, style = s)
                // Any kind not matched above, including "settings", falls through to this gear
                // shape.
                drawCircle(color, w * .10f, center, style = s)
                repeat(8) { i ->
                    val angle = i * kotlin.math.PI / 4
                    // An angle of i·π/4 spaces the eight spokes 45° apart, and each spoke runs
                    // from the outer ring at .30w out to .43w.
                    drawLine(
                        color,
                        center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * w * .30f,
                        center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * w * .43f,
                        s.width,
                    )
                }
            }
        }
    }
}

@Composable
fun ConsoleNavigation(selected: Int, onSelect: (Int) -> Unit) {
    // navigationBarsPadding keeps the rounded bar above the system navigation bar, while the Box
    // background fills the area behind it.
    Box(Modifier.fillMaxWidth().background(DarkBackground).navigationBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp)) {
        // selectableGroup lets accessibility services treat the tabs as one set of choices.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(DarkSurface).padding(6.dp).selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The list order fixes the indices 0 to 2 used by selected and onSelect; a `selected`
            // value outside that range leaves every tab inactive.
            listOf("发现" to "discover", "剧本库" to "library", "我的" to "profile").forEachIndexed { index, (title, icon) ->
                val active = selected == index
                // Each tab animates its own scale between 1 and .94 with a spring whenever its
                // active state flips.
                val scale by animateFloatAsState(if (active) 1f else .94f, spring(dampingRatio = .8f), label = "tabScale")
                // weight(1f) splits the width equally, and each tap calls onSelect(index), even a
                // tap on the tab that is already active.
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(17.dp)).background(if (active) CardBackground else Color.Transparent).selectable(selected = active, role = Role.Tab) { onSelect(index) }.padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ConsoleIcon(
                        kind = icon,
                        color = if (active) AccentBlue else TextTertiary,
                        modifier = Modifier.graphicsLayer {
                            // Scaling inside graphicsLayer happens at draw time, so the shrink
                            // does not change the layout size or move the label.
                            scaleX = scale
                            scaleY = scale
                        }
                    )
                    // The title's colour and weight follow the same active flag as the icon.
                    Text(title, color = if (active) TextPrimary else TextTertiary, fontSize = 10.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
