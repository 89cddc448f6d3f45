/*
 * Shows a full-screen overlay where the player draws a one-stroke ritual pattern on a native ink
 * view, has it judged, and then reports the strokes. Remembered Compose state is shared by the ink
 * view callbacks, the local cast function, the lifecycle observer and the buttons. That state is
 * the casting flag, the outcome, the submitted strokes, the view reference and the cast job.
 * Entering starts the guide, and a finished stroke or the assisted button calls cast. cast
 * assesses the ink, locks the buttons, fires haptics and sound, and animates burst from 0 to 1
 * before calling onSubmit. Stopping or leaving the screen cancels that job and stops the guide,
 * haptics and sound.
 */
package com.melritec.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.interaction.HapticHelper
import com.melritec.app.interaction.InkPoint
import com.melritec.app.interaction.OneStrokeRitual
import com.melritec.app.interaction.RitualGeometry
import com.melritec.app.models.SpellcastingOpportunityData
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun RitualCanvas(
    opportunity: SpellcastingOpportunityData,
    onClose: () -> Unit,
    onSubmit: (List<List<InkPoint>>, Boolean) -> Unit,
    onGuide: () -> Unit,
    onStopGuide: () -> Unit
) {
    // Filled in by the AndroidView factory so the lifecycle observer can reach the native view
    // outside the update block.
    var ritualView by remember { mutableStateOf<RitualInkView?>(null) }
    // Updated live by the view's ink callback while drawing, then replaced by a copy at cast time;
    // the failed cast effect draws these strokes.
    var submittedStrokes by remember { mutableStateOf<List<List<InkPoint>>>(emptyList()) }
    var casting by remember { mutableStateOf(false) }
    var showTutorial by remember { mutableStateOf(false) }
    // Compared against "strong", "weak" and "failed"; it starts as "failed" and only matters while
    // casting is true.
    var castOutcome by remember { mutableStateOf("failed") }
    val configuration = LocalConfiguration.current
    // A square screen counts as portrait, because the test needs width strictly greater than
    // height.
    val landscape = configuration.screenWidthDp > configuration.screenHeightDp
    // Rebuilt only when the recommended pattern changes; its name feeds the subtitle and its
    // strokes feed the success effect.
    val template = remember(opportunity.recommendedPattern) { RitualGeometry.template(opportunity.recommendedPattern) }
    // Runs from 0 to 1 during a cast and drives both the paper fade and the cast effect's
    // progress.
    val burst = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var castJob by remember { mutableStateOf<Job?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Wrapping the callbacks lets the effects keyed on id and lifecycle call the newest lambdas
    // without restarting.
    val currentOnGuide by rememberUpdatedState(onGuide)
    val currentOnStopGuide by rememberUpdatedState(onStopGuide)

    // Keyed on the opportunity id, so the guide starts once per opportunity rather than on every
    // recomposition.
    LaunchedEffect(opportunity.id) {
        currentOnGuide()
    }

    DisposableEffect(lifecycle) {
        // Abort a running cast when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Cancelling the job before onSubmit runs means this cast is never submitted, and
                // resetting casting re-enables the buttons on return.
                castJob?.cancel()
                casting = false
                ritualView?.setCasting(false)
                ritualView?.cancelInput()
                // snapTo suspends, so it needs a coroutine; resetting burst makes the paper
                // visible again.
                scope.launch { burst.snapTo(0f) }
                currentOnStopGuide()
                HapticHelper.cancel()
                UISoundBank.stop()
            }
        }
        lifecycle.addObserver(observer)
        // Cancelling here stops onSubmit from firing after the overlay has left composition.
        onDispose {
            lifecycle.removeObserver(observer)
            castJob?.cancel()
            casting = false
            currentOnStopGuide()
        }
    }

    // Judges the drawn ink; a valid stroke plays the cast animation and then submits it.
    fun cast(ink: List<List<InkPoint>>, assisted: Boolean = false) {
        val assessment = OneStrokeRitual.assess(opportunity.recommendedPattern, ink)
        // The casting guard drops a second stroke or button press that arrives while a cast
        // animation is already running.
        if (assessment.valid && !casting) {
            // Each stroke list is copied, so points the view adds later cannot change what gets
            // submitted.
            submittedStrokes = ink.map { it.toList() }
            casting = true
            // When power is limited, a strong result is capped, so "strong" becomes "weak"; "weak"
            // and "failed" pass through unchanged.
            castOutcome = if (opportunity.powerLimited && assessment.outcome == "strong") "weak" else assessment.outcome
            // Captured so the coroutine submits this cast's strokes even if submittedStrokes
            // changes during the animation.
            val capturedStrokes = submittedStrokes
            onStopGuide()
            HapticHelper.ritualResult(castOutcome)
            UISoundBank.playRitualResult(castOutcome)
            castJob = scope.launch {
                burst.snapTo(0f)
                // A strong result lasts 2400 ms and the others last 1700 ms; onSubmit runs only if
                // the animation completes without cancellation.
                burst.animateTo(1f, tween(if (castOutcome == "strong") 2400 else 1700, easing = LinearEasing))
                onSubmit(capturedStrokes, assisted)
            }
        }
    }

    // Back is swallowed while casting, so the result animation cannot be interrupted this way.
    BackHandler {
        if (!casting) {
            onClose()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xEE10161B)), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(opportunity.title, color = Color(0xFFF2DDB1), fontSize = 23.sp)
                    Text("一笔起符 · ${template.name}${if (opportunity.powerLimited) " · 气息不足" else ""}", color = Color(0xFFB9B7AB), fontSize = 12.sp)
                }
                TextButton(
                    onClick = {
                        onStopGuide()
                        showTutorial = true
                    },
                    enabled = !casting
                ) { Text("示范") }
                TextButton(
                    onClick = onClose,
                    enabled = !casting
                ) { Text("退出") }
            }

            if (!landscape) {
                Text(
                    text = OneStrokeRitual.instruction(opportunity.recommendedPattern),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    color = Color(0xFFF2DDB1),
                    fontSize = 16.sp
                )
            }

            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp, 8.dp),
                contentAlignment = Alignment.Center
            ) {
                val paperRatio = if (landscape) 2.0f else 0.6f
                // Portrait uses ratio 0.6, so with maxWidth 300dp and maxHeight 600dp the width is
                // min(300, 360) = 300dp and the height is 300 / 0.6 = 500dp. Landscape uses ratio
                // 2, so 800 by 300 gives a width of min(800, 600) = 600dp at full height.
                val paperWidth = minOf(maxWidth, maxHeight * paperRatio)
                val paperHeight = if (landscape) maxHeight else paperWidth / 0.6f
                val finalModifier = Modifier.width(paperWidth).height(paperHeight).clipToBounds()
                    .graphicsLayer { alpha = 1f - (burst.value * 4f).coerceIn(0f, 1f) }

                // The factory runs once, while update runs again on recomposition; rebinding the
                // callbacks there keeps them pointing at the current cast closure and state.
                AndroidView(
                    modifier = finalModifier,
                    factory = { context ->
                        RitualInkView(context).also {
                            ritualView = it
                            it.setPattern(opportunity.recommendedPattern)
                            it.setOneStroke(true)
                            it.contentDescription = "一笔起符，按住画完，松手施法"
                        }
                    },
                    onRelease = { view ->
                        view.setOnInk { }
                        view.setOnStrokeComplete { }
                    },
                    update = { view ->
                        view.setCharged(false)
                        view.setCasting(casting)
                        view.setOnInk { strokes -> submittedStrokes = strokes }
                        view.setOnStrokeComplete { strokes -> cast(strokes) }
                    }
                )
            }

            // While casting, the hint follows the outcome; otherwise it tells the player that size
            // and position may differ from the template.
            val hint = when {
                casting && castOutcome == "strong" -> "金光升空 · 符成"
                casting && castOutcome == "weak" -> "这一次，勉强能用。"
                casting -> "完了，太紧张，画歪了。"
                else -> "不必对准底图 · 大小、位置可以不同"
            }
            Text(
                text = hint,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(if (landscape) 4.dp else 12.dp),
                color = Color(0xFFDAC28F),
                fontSize = 13.sp
            )

            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF22292C)).padding(8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onGuide,
                    enabled = !casting
                ) { Text("提示") }
                // The assisted cast submits the pattern's guide stroke with assisted set to true;
                // it still passes through assess and the casting guard.
                TextButton(
                    onClick = {
                        cast(listOf(OneStrokeRitual.guide(opportunity.recommendedPattern)), true)
                    },
                    enabled = !casting
                ) { Text("半笔天罚") }
            }

            if (!landscape) {
                Text(
                    text = "古籍符面 · 简化起符动作为游戏设计",
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(if (landscape) 4.dp else 12.dp),
                    color = Color(0xFFB9B7AB),
                    fontSize = 11.sp
                )
            }
        }

        if (casting) {
            // A failed cast replays the player's own strokes, while the other outcomes show the
            // template strokes, with progress taken from burst.
            RitualCastEffect(castOutcome, burst.value, if (castOutcome == "failed") submittedStrokes else template.strokes)
        }
    }

    if (showTutorial) {
        // Closing the tutorial hides it and restarts the guide, which the tutorial button stopped
        // before opening it.
        val closeTutorial = remember(onGuide) {
            {
                showTutorial = false
                onGuide()
            }
        }
        RitualTutorial(opportunity.recommendedPattern, closeTutorial)
    }
}
