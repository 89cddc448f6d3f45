/*
 * Draws a top-down map of the market, with each road as a grey rectangle, each place as a dot
 * coloured by beacon and discovered status, and the player as a white dot with a heading line.
 * Below the map, one button per place passes that place's id to onBeacon, and a last button passes
 * null. The composable keeps no state of its own and takes everything from its parameters.
 */
package com.melritec.app.exploration

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun MarketMap(state: MarketState, beacon: String?, onBeacon: (String?) -> Unit) {
    Canvas(Modifier.fillMaxWidth().height(260.dp)) {
        // Fit the 24 x 27 market into the canvas, centred horizontally.
        val scale = minOf(size.width / 24f, size.height / 27f)
        // Scale is the smaller of the two axis ratios, and ox centres the map horizontally; for
        // example, a 480 x 270 canvas gives scale 10, a 240-wide map and ox 120, with the map
        // drawn from the top edge.
        val ox = (size.width - 24f * scale) / 2
        fun p(x: Double, y: Double) = Offset(x.toFloat() * scale + ox, y.toFloat() * scale)
        // Each road is read as left, top, right and bottom map coordinates, so its size is the
        // right-minus-left and bottom-minus-top spans times the scale.
        NightMarket.roads.forEach { r -> drawRect(Color(0xFF394448), p(r[0], r[1]), Size(((r[2] - r[0]) * scale).toFloat(), ((r[3] - r[1]) * scale).toFloat())) }
        // The beacon colour takes precedence over the discovered colour, so a discovered place
        // that is also the beacon shows as the beacon.
        NightMarket.places.forEach { place ->
            drawCircle(if (beacon == place.id) Color(0xFFFFD58A) else if (state.discovered.contains(place.id)) Color(0xFFBADECE) else Color(0xFF7C858B), 6.dp.toPx(), p(place.x, place.y))
        }
        val pos = p(state.x, state.y)
        val yaw = Math.toRadians(state.heading)
        // Heading is in degrees clockwise from up, and y is negated because screen y grows
        // downward; for example, heading 90 gives a tip 16 px to the right.
        val tip = pos + Offset(sin(yaw).toFloat() * 16f, -cos(yaw).toFloat() * 16f)
        drawCircle(Color.White, 5.dp.toPx(), pos)
        drawLine(Color.White, pos, tip, 3f)
    }
    Text("白点是我 · 地图上方为北", color = Color(0xFFA8B0B3))
    NightMarket.places.forEach { place ->
        TextButton(onClick = { onBeacon(place.id) }, Modifier.fillMaxWidth()) { Text("${place.name} · ${place.sound}${if (state.discovered.contains(place.id)) " · 到过" else ""}", color = if (beacon == place.id) Color(0xFFFFD58A) else Color(0xFFE6E8E8)) }
    }
    TextButton({ onBeacon(null) }) { Text("返回长按探索") }
}
