package com.melritec.app.exploration

import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MarketProbeTest.Track::class])
class MarketProbeTest {
    @Implements(AudioTrack::class)
    class Track : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            if (size == 1764) { mixes += data.copyOf(); Thread.sleep(20) }
            return 0
        }
        companion object { val mixes = CopyOnWriteArrayList<ShortArray>() }
    }

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule(start = false)).around(object : ExternalResource() {
        override fun before() { app.getSharedPreferences("wxgx", Context.MODE_PRIVATE).edit().putBoolean("tutorial_completed", true).commit() }
    }).around(compose)

    private fun texts() = compose.onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    @Suppress("UNCHECKED_CAST")
    private fun model(): MarketViewModel {
        val root = compose.activity.viewModelStore
        val stores = listOf(root) + root.keys().mapNotNull { root[it] }.flatMap { vm ->
            vm.javaClass.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }.flatMap { f -> f.isAccessible = true; (f.get(vm) as Map<*, *>).values.filterIsInstance<ViewModelStore>() }
        }
        return stores.flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<MarketViewModel>().single()
    }
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }

    @Test
    fun probe() {
        compose.waitForIdle()
        println("HOME: " + texts())
        compose.onNodeWithText("AI 探索").performClick()
        compose.waitForIdle()
        println("MARKET: " + texts())
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val st = shadowOf(tts)
        println("tts spoken before init " + st.spokenTextList + " listener " + st.onInitListener)
        st.onInitListener.onInit(TextToSpeech.SUCCESS)
        println("spoken after init " + st.spokenTextList)
        val m = model()
        println("ui " + m.ui.value)
        idle(200)
        println("ui after idle " + m.ui.value.paused + " " + m.ui.value.world)
        val c = find(compose.activity.window.decorView, MarketControls::class.java)!!
        println("controls ${c.width}x${c.height}")
        val t0 = android.os.SystemClock.uptimeMillis()
        c.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, c.width * 0.25f, c.height * 0.8f, 0))
        c.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_MOVE, c.width * 0.25f, c.height * 0.8f - 300, 0))
        for (i in 1..20) { idle(250); println("t=${i*250} ${m.ui.value.world.x} ${m.ui.value.world.y} ${m.ui.value.world.heading} text=${m.ui.value.text}") }
        println("spoken " + st.spokenTextList)
        println("mixes " + Track.mixes.size + " max " + Track.mixes.maxOfOrNull { it.maxOf { s -> s.toInt() } })
        println("MARKET2: " + texts())
    }
}
