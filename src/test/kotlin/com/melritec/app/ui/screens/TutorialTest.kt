package com.melritec.app.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val steps = listOf("right", "left", "up", "tap", "double_tap", "two_finger_tap", "long_press", "shake", "three_finger")

    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    private fun settle() {
        repeat(4) { compose.mainClock.advanceTimeBy(500); compose.waitForIdle() }
    }

    private fun gesture(name: String) {
        val root = compose.onRoot()
        fun fingers(n: Int) = root.performTouchInput {
            repeat(n) { down(it, center + Offset(it * 60f, 0f)) }
            repeat(n) { up(it) }
        }
        when (name) {
            "right" -> root.performTouchInput { swipeRight() }
            "left" -> root.performTouchInput { swipeLeft() }
            "up" -> root.performTouchInput { swipeUp() }
            "tap" -> root.performTouchInput { click() }
            "double_tap" -> root.performTouchInput { doubleClick() }
            "two_finger_tap" -> fingers(2)
            "three_finger" -> fingers(3)
            "long_press" -> root.performTouchInput { longClick() }
            "shake" -> {
                val sensors = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(20f, 0f, 9.8f)).build())
            }
        }
        settle()
    }

    @Test
    fun firstLaunchTutorialThenHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            settle()
            assertTrue(spoken().first().startsWith("欢迎来到无尽想想"))
            steps.forEachIndexed { i, step ->
                val before = spoken().size
                gesture(steps[(i + 1) % steps.size].takeIf { it != "shake" } ?: "right")
                assertEquals("wrong gesture at $step", before, spoken().size)
                gesture(step)
                assertEquals("step $step", before + if (i < steps.size - 1) 2 else 1, spoken().size)
            }
            compose.waitUntil(5_000) { compose.onAllNodesWithText("选择你的下一段旅程").fetchSemanticsNodes().isNotEmpty() }
        }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            assertEquals(1, compose.onAllNodesWithText("选择你的下一段旅程").fetchSemanticsNodes().size)
            settle()
            assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() === tts)
        }
    }
}
