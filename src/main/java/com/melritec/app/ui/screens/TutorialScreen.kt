/*
 * Runs a guided walkthrough of gestures in which each step shows and speaks a prompt, waits for
 * one specific gesture, then speaks a confirmation and moves on. TutorialScreen keeps the step
 * index, the visible prompt and a waiting flag in Compose state and hands them to the private
 * helpers, which change them directly. Touch gestures from gestureDetector and shakes from the
 * accelerometer both go through onGestureDetected, which ignores input until speakAndWait has
 * finished the current prompt and opened the flag. After the last step advanceStep records
 * completion in shared preferences, shuts down speech and calls onComplete.
 */
package com.melritec.app.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritec.app.interaction.HapticHelper
import com.melritec.app.ui.components.gestureDetector
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.TextPrimary
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun TutorialScreen(onComplete: () -> Unit) {
    // Index into STEPS that also drives the dot indicator; reaching STEPS.size ends the tutorial
    // in advanceStep.
    val currentStep = remember { mutableIntStateOf(0) }
    val prompt = remember { mutableStateOf("") }
    // Input gate that is true only after the current prompt's speech finishes or fails, so
    // gestures made while the engine is still talking are dropped.
    val waitingForGesture = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The init callback needs the engine it belongs to, so it reads the reference through a
    // nullable var that is assigned after construction; remember keeps one engine across
    // recompositions.
    val tts = remember {
        var instance: TextToSpeech? = null
        instance = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                instance?.language = Locale.CHINA
            }
        }
        instance
    }

    // Start the tutorial
    LaunchedEffect(Unit) {
        delay(500)
        // With Unit as the key, the first prompt starts once when the screen enters composition.
        advanceStep(context, tts, onComplete, currentStep, waitingForGesture, prompt)
    }

    // Set up sensor listener for shake gesture
    DisposableEffect(Unit) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Time of the last accepted shake; with the 2000 ms check below, at most one shake per two
        // seconds reaches the tutorial.
        var shakeTime = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
                val threshold = 15f
                // Magnitude of the acceleration vector, which includes gravity, so a still phone
                // reads about 9.8; for example x=10, y=10, z=5 gives exactly 15 and still does not
                // pass the strict check.
                val force = kotlin.math.sqrt(x * x + y * y + z * z)
                val now = System.currentTimeMillis()
                if (force > threshold && now - shakeTime > 2000) {
                    shakeTime = now
                    onGestureDetected(waitingForGesture, currentStep, context, tts, onComplete, prompt, "shake")
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        // Stops sensor callbacks and releases the speech engine when the screen leaves
        // composition.
        onDispose {
            sensorManager.unregisterListener(listener)
            tts?.shutdown()
        }
    }

    // Gestures anywhere on the full-screen box arrive as strings; a long press counts only on
    // release as long_press, and its start is ignored.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .gestureDetector(
                onGesture = { gesture ->
                    onGestureDetected(waitingForGesture, currentStep, context, tts, onComplete, prompt, gesture)
                },
                onLongPressStart = {},
                onLongPressEnd = { onGestureDetected(waitingForGesture, currentStep, context, tts, onComplete, prompt, "long_press") }
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = prompt.value,
                color = TextPrimary,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        }

        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Draws one dot per step, where the current dot is larger and all dots up to it are
            // accent-coloured; at index 2, dots 0 to 2 are blue and dot 2 is 10 dp.
            for (i in STEPS.indices) {
                Box(
                    modifier = Modifier
                        .size(if (i == currentStep.intValue) 10.dp else 6.dp)
                        .clip(CircleShape)
                        .background(if (i <= currentStep.intValue) AccentBlue else Color.White.copy(alpha = 0.3f))
                )
            }
        }
    }
}

/**
 * For a valid index it speaks that step's prompt and then opens the input gate; once the index is
 * past the last step it saves tutorial_completed and finishes instead.
 */
private fun advanceStep(
    context: Context, tts: TextToSpeech?,
    onComplete: () -> Unit,
    currentStep: MutableIntState, waitingForGesture: MutableState<Boolean>, prompt: MutableState<String>
) {
    if (currentStep.intValue >= STEPS.size) {
        val prefs = context.getSharedPreferences("wxgx", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("tutorial_completed", true).apply()
        tts?.shutdown()
        onComplete()
        return
    }

    val step = STEPS[currentStep.intValue]
    speakAndWait(tts, prompt, step.prompt) {
        waitingForGesture.value = true
    }
}

/**
 * Shows text on screen, speaks it with QUEUE_FLUSH so that anything queued is dropped, and runs
 * then when the utterance ends.
 */
private fun speakAndWait(tts: TextToSpeech?, prompt: MutableState<String>, text: String, then: () -> Unit) {
    prompt.value = text
    val done = object : UtteranceProgressListener() {
        override fun onStart(id: String?) {}
        // Errors also continue the flow, so a failed utterance does not leave the tutorial waiting
        // forever. A speak call that the engine refuses, or one with no engine, continues at once.
        override fun onDone(id: String?) { then() }
        @Deprecated("Deprecated")
        override fun onError(id: String?) { then() }
    }
    // A new listener is installed for each utterance and replaces the previous one, so later
    // callbacks run only the newest caller's then.
    tts?.setOnUtteranceProgressListener(done)
    // A null engine makes the safe call return null, which is not SUCCESS; the id includes the
    // current time so that each utterance gets its own id.
    if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tut_${System.currentTimeMillis()}") != TextToSpeech.SUCCESS) then()
}

/**
 * Ordered steps, each holding the spoken prompt, the gesture string that must equal what
 * gestureDetector or the shake listener reports, and the confirmation text.
 */
private val STEPS = listOf(
    TutorialStep("欢迎来到无尽想想。这是一个用声音讲故事的世界。接下来我教你如何操作。向右滑动试试。", "right", "很好！向右滑动可以选择右边的路径。"),
    TutorialStep("现在向左滑动。", "left", "左滑可以选择左边的路径。"),
    TutorialStep("向上滑动前进。", "up", "上滑可以让你继续前进。"),
    TutorialStep("点击屏幕。", "tap", "点击可以与附近的人或物互动。"),
    TutorialStep("快速双击屏幕。", "double_tap", "双击可以跳过正在播放的旁白。"),
    TutorialStep("两根手指同时点击屏幕。", "two_finger_tap", "两指点击可以重听当前旁白。"),
    TutorialStep("长按屏幕不放，然后松开。", "long_press", "长按可以用语音和世界对话。松开手指发送。"),
    TutorialStep("摇晃手机试试。", "shake", "摇晃手机可以让旁白重新描述你在哪里。"),
    TutorialStep("三根手指同时点击屏幕。", "three_finger", "三指点击可以暂停游戏。教程完成！现在选择一个世界开始冒险吧。")
)

/**
 * Wrong gestures are ignored and leave the gate open, so the user can simply try again.
 */
private fun onGestureDetected(
    waitingForGesture: MutableState<Boolean>, currentStep: MutableIntState,
    context: Context, tts: TextToSpeech?,
    onComplete: () -> Unit, prompt: MutableState<String>, gesture: String
) {
    if (!waitingForGesture.value) return
    val idx = currentStep.intValue
    if (idx >= STEPS.size) return

    if (gesture == STEPS[idx].expectedGesture) {
        // Closing the gate first stops a repeated gesture during the confirmation from advancing
        // twice.
        waitingForGesture.value = false
        HapticHelper.sceneTransition()
        speakAndWait(tts, prompt, STEPS[idx].confirmation) {
            // The index moves only after the confirmation has been spoken, and advanceStep then
            // speaks the next prompt or ends the tutorial.
            currentStep.intValue = currentStep.intValue + 1
            advanceStep(context, tts, onComplete, currentStep, waitingForGesture, prompt)
        }
    }
}
