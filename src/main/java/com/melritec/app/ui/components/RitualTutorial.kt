package com.melritec.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melritec.app.interaction.RitualGeometry
import com.melritec.app.ui.theme.DarkSurface

/** Segment-by-segment tracing of a talisman over its template, with the original image and source. */
@Composable
fun RitualTutorial(pattern: String, onClose: () -> Unit) {
    val template = remember(pattern) { RitualGeometry.template(pattern) }
    val step = remember { mutableIntStateOf(0) }
    val original = remember { mutableStateOf(false) }
    val auto = remember { mutableStateOf(false) }
    val replay = remember { mutableIntStateOf(0) }
    val progress = remember { Animatable(0f) }
    val uriHandler = LocalUriHandler.current

    // Each step (and each press of the demo button) runs the bright point along the stroke once;
    // while the demo runs, the end of a run moves on to the next stroke and the last one ends it.
    LaunchedEffect(step.intValue, replay.intValue) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(1200, easing = LinearEasing))
        if (auto.value) {
            if (step.intValue < template.strokes.lastIndex) step.intValue += 1 else auto.value = false
        }
    }

    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(12.dp), color = DarkSurface) {
            RitualTutorialContent(template, pattern, progress, onClose, step, original, auto, replay, uriHandler)()
        }
    }
}
