/*
 * Checks through MainActivity that every reading setting persists across navigation and relaunch,
 * and that each one takes effect. It does this by reading the vibrator shadow's segments, swapping
 * UISoundBank's private queue, and checking the text-to-speech rate of a fresh
 * StreamPlayController. It also checks that the nickname is trimmed and cut before it is saved and
 * shown.
 */
package com.melritec.app.ui.screens

import android.app.Application
import android.os.Vibrator
import android.os.vibrator.StepSegment
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsEnabled
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.interaction.HapticHelper
import com.melritec.app.interaction.StreamPlayController
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import kotlinx.coroutines.channels.Channel
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * Reads the shadow's static segment list by reflection and scales each amplitude to 0..255.
     */
    private fun vibration() = (ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").run { isAccessible = true; get(null) } as List<*>)
        .map { ((it as StepSegment).amplitude * 255).roundToInt() }
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun fresh() {
        // Clears HapticHelper's vibrator field before each test, so no instance from an earlier
        // test carries over.
        HapticHelper::class.java.getDeclaredField("vibrator").run { isAccessible = true; set(HapticHelper, null) }
        app.getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit()
    }
    @After fun close() { scenario?.close() }

    private fun launch() { scenario?.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun node(text: String) = compose.onNodeWithText(text).performScrollTo()
    private fun switches() = compose.onAllNodes(isToggleable())
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun openSettings() { compose.onNodeWithContentDescription("设置").performClick(); see("调到你的节奏") }
    private val changed = ReadingPreferences(illustrations = false, haptics = false, keepAwake = true, largeText = true, ambience = false,
        speechSpeed = 1.5f, spatialAudio = false, soundEffects = false, touchZones = false, hapticStrength = .35f)
    private fun assertChanged() {
        // After the change, only the toggles at indices 6 and 7 are on.
        for (i in 0..7) switches()[i].performScrollTo().run { if (i in 6..7) assertIsOn() else assertIsOff() }
        node("1.5×").assertIsSelected(); node("轻柔").assertIsSelected()
        assertEquals(changed, AppPreferences.read(app))
    }

    @Test
    fun everySettingKeepsItsValueAndTakesEffect() {
        vibrator.setHasAmplitudeControl(true)
        launch(); openSettings()
        node("支持强弱触觉，可在下方试一下手感")
        node("强边界").performClick(); assertEquals(listOf(0, 94, 0, 45), vibration())
        node("施法").performClick(); assertEquals(listOf(0, 58, 91, 136, 0, 55), vibration())
        // Gentle strength scales the strong-boundary pattern down, from 94 and 45 to 50 and 24.
        node("轻柔").performClick(); node("强边界").performClick(); assertEquals(listOf(0, 50, 0, 24), vibration())
        node("1.5×").performClick()
        for (i in 0..7) switches()[i].performScrollTo().performClick()
        assertChanged()
        node("施法").assertIsNotEnabled()
        // With haptics off, casting adds no vibration: the last recorded pattern is unchanged.
        HapticHelper.cast(); assertEquals(listOf(0, 50, 0, 24), vibration())

        val player = UISoundBank::class.java.getDeclaredField("player").run { isAccessible = true; get(UISoundBank) }
        val field = player.javaClass.getDeclaredField("queue").apply { isAccessible = true }
        // Puts an observable channel in place of the player's queue, so a tap can be seen as a
        // queued item.
        val original = field.get(player); val queue = Channel<Any>(8); field.set(player, queue)
        try {
            UISoundBank.playTap(); assertTrue(queue.tryReceive().isFailure)
            // Turning toggle 2 on makes taps queue sound. It is switched off again so the saved
            // values still match changed.
            switches()[2].performScrollTo().performClick(); UISoundBank.playTap(); assertTrue(queue.tryReceive().isSuccess)
            switches()[2].performScrollTo().performClick()
        } finally { field.set(player, original) }

        compose.onNodeWithText("返回").performClick(); openSettings(); assertChanged()
        launch(); openSettings(); assertChanged()

        val store = ViewModelStore()
        // A fresh controller reads the saved preferences. A speed of 1.5× shows up as a rate of
        // 150 in the engine parameters.
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[StreamPlayController::class.java]
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val params = tts.javaClass.getDeclaredField("mParams").run { isAccessible = true; get(tts) as android.os.Bundle }
        assertEquals(150, params.getInt("rate"))
        // Clears the store so the controller is torn down.
        store.clear()
    }

    @Test
    fun nicknameIsSavedTrimmedAndCutAndShowsAfterRelaunch() {
        app.getSharedPreferences("wxgx_session", 0).edit().putString("guest_login_code", "guest-code-0123456789abcdef").commit()
        launch()
        compose.onNodeWithText("我的").performClick(); node("账户").performClick()
        // The guest label shows the last eight characters of the stored login code.
        see("访客账户 · 89abcdef")
        compose.onNodeWithText("昵称").performTextReplacement("   ")
        compose.onNodeWithText("保存昵称").assertIsNotEnabled()
        compose.onNodeWithText("昵称").performTextReplacement("  夜行的旅人abcdefghijklmnopqrstuvwxyz")
        compose.onNodeWithText("保存昵称").assertIsEnabled().performClick()
        see("已保存")
        // The saved value is 22 characters long. This matches keeping the first 24 characters of
        // the input, with the two leading spaces included, and then trimming them.
        assertEquals("夜行的旅人abcdefghijklmnopq", AppPreferences.read(app).nickname)
        launch()
        compose.onNodeWithText("我的").performClick(); see("你好，夜行的旅人abcdefghijklmnopq")
        node("账户").performClick(); see("夜行的旅人abcdefghijklmnopq")
    }
}
