/*
 * Builds a Compose tutorial panel that walks through a talisman template's strokes one at a time.
 * The caller owns and passes in all of its state: the current stroke index, original-image and
 * auto-demo flags, a replay counter and an animated progress value. The buttons change those
 * states. The embedded ink view reads them back on every recomposition, so a button press reaches
 * the drawing without any direct call. The caller is expected to supply a step between 0 and the
 * last stroke index; the step buttons' enabled flags keep it inside that range.
 */
package com.melritec.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.melritec.app.interaction.TalismanTemplate
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary

/** Content of the ritual tutorial panel: stroke guide, step controls and source info. */
internal class RitualTutorialContent(
    private val template: TalismanTemplate,
    private val pattern: String,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val onClose: () -> Unit,
    private val step: MutableIntState,
    private val original: MutableState<Boolean>,
    private val auto: MutableState<Boolean>,
    private val replay: MutableIntState,
    private val uriHandler: UriHandler,
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = template.name,
                color = TextPrimary,
                fontSize = 23.sp,
            )
            // The step is shown 1-based, so step 0 of 5 strokes reads "1 / 5".
            Text(
                text = "${step.intValue + 1} / ${template.strokes.size} 段 · 亮点沿原图行笔",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            // The factory runs once, while update runs again whenever a state it reads changes.
            // Reading the Animatable's value there redraws the guide on every animation frame.
            AndroidView(
                factory = { ctx ->
                    RitualInkView(ctx).apply {
                        // The pattern is applied only when the view is created.
                        setPattern(pattern)
                        setReadOnly(true)
                    }
                },
                modifier = Modifier
                    .padding(vertical = 12.dp)
                    .weight(1f, fill = false)
                    .aspectRatio(0.6f),
                update = { view ->
                    view.setShowOriginal(original.value)
                    // While the original image is shown no stroke is highlighted
                    view.setGuideStep(if (original.value) -1 else step.intValue)
                    view.setGuideProgress(progress.value)
                },
            )
            // Each manual step press switches auto demo off.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // This button is enabled only above step 0, so it never moves the step below zero.
                TextButton(
                    onClick = {
                        auto.value = false
                        step.intValue = step.intValue - 1
                    },
                    enabled = step.intValue > 0,
                ) { Text("← 上一段") }
                // Each press bumps the replay counter, whether it starts or pauses the demo. It
                // also clears the original-image flag so the strokes are visible.
                TextButton(
                    onClick = {
                        original.value = false
                        replay.intValue = replay.intValue + 1
                        auto.value = !auto.value
                    },
                ) { Text(if (auto.value) "暂停" else "自动演示") }
                // This button is enabled only below lastIndex. With 5 strokes it stops at index 4,
                // which displays "5 / 5".
                TextButton(
                    onClick = {
                        auto.value = false
                        step.intValue = step.intValue + 1
                    },
                    enabled = step.intValue < template.strokes.lastIndex,
                ) { Text("下一段 →") }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // This switches between the original image and the stroke guide, and always turns
                // auto demo off.
                TextButton(
                    onClick = {
                        original.value = !original.value
                        auto.value = false
                    },
                ) { Text(if (original.value) "看行笔" else "看原图") }
                // The template's source URL is opened through the platform UriHandler.
                TextButton(
                    onClick = { uriHandler.openUri(template.sourceUrl) },
                ) { Text("来源网页") }
            }
            // The provenance text is wrapped in Chinese title marks.
            Text(
                text = "《${template.provenance}》",
                color = TextSecondary,
                fontSize = 11.sp,
            )
            Text(
                text = template.licenseNote,
                color = TextTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            // Closing is left entirely to the caller's onClose callback.
            Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text("取消数字符箓")
            }
        }
    }
}
