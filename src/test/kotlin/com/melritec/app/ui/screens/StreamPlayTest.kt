package com.melritec.app.ui.screens

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class StreamPlayTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val setup = object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit()
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(setup).around(compose)

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = compose.waitUntil(20_000) { has(text) }
    private fun actions() = StandIns.game.received.filter { it.first.endsWith("/play/action") }.map { it.second }
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun openWorld() {
        compose.waitUntil(20_000) { compose.onAllNodesWithText("直接进入 Demo").fetchSemanticsNodes().isNotEmpty() || has("剧本库") }
        compose.onNodeWithText("剧本库").performClick()
        waitText("直接进入 Demo")
        compose.onNodeWithText("直接进入 Demo").performClick()
    }

    @Test
    fun startingWorldNarratesThenOffersSlots() {
        openWorld()
        waitText("雨落在石阶上")
        println("ACTIONS " + actions())
        println("SPOKEN " + tts().spokenTextList)
        compose.waitUntil(20_000) { has("选择下一步") }
        println("SPOKEN " + tts().spokenTextList)
        compose.onNodeWithText("过桥").performClick()
        waitText("桥下溪水很急")
        println("ACTIONS " + actions())
    }
}
