/*
 * Lays labels for the five touch zones over the full screen: the four direction names pinned to
 * the edges and the centre name inside a rounded, outlined box. Every label text comes from
 * TouchZones.label, looked up by the zone keys written here.
 */
package com.melritec.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritec.app.interaction.TouchZones

/**
 * Display only, so touches still reach the gesture area below. The centre box is the middle third
 * that gestureDetector reads as "center"; the sides around it are the four directions.
 */
@Composable
fun TouchZoneGuide() {
    Box(Modifier.fillMaxSize()) {
        // Each zone key is paired with the edge alignment its label sits at; the 48dp padding
        // keeps the text away from the screen edges.
        listOf(
            "ahead" to Alignment.TopCenter,
            "behind" to Alignment.BottomCenter,
            "left" to Alignment.CenterStart,
            "right" to Alignment.CenterEnd,
        ).forEach { (zone, alignment) ->
            Text(TouchZones.label(zone), Modifier.align(alignment).padding(48.dp), color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
        }
        // Takes a third of the parent's width and height, centred; for example a 360×720dp screen
        // gives a 120×240dp box spanning x 120 to 240 and y 240 to 480.
        Box(
            Modifier.align(Alignment.Center).fillMaxWidth(1f / 3).fillMaxHeight(1f / 3)
                .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(TouchZones.label("center"), color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
        }
    }
}
