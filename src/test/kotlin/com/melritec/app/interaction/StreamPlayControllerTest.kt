package com.melritec.app.interaction

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.StandInsRule
import com.melritec.app.audio.HeldTts
import com.melritec.app.audio.core.AudioEngine
import com.melritec.app.models.ElasticSpaceData
import com.melritec.app.models.GesturePoint
import com.melritec.app.models.SpaceSlotData
import com.melritec.app.models.SpellTracePayload
import com.melritec.app.models.StateUpdateData
import com.melritec.app.services.APIClient
import com.melritec.app.services.GameSessionManager
import com.melritec.app.services.WorldService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldTts::class])
class StreamPlayControllerTest {
    @get:Rule val standIns = StandInsRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the controller is built inside the test body, after the rule has run, and not while
     * the test instance is constructed.
     */
    private val controller by lazy { StreamPlayController(app) }

    /**
     * AudioEngine is stopped through its class name after every test, so its state is shared
     * across tests and has to be reset here.
     */
    @After fun stop() = AudioEngine.stop()

    /**
     * Polls with a 30-second deadline in nanoseconds. Each failed check asserts the deadline,
     * idles the main looper so posted work runs, and sleeps 5 ms so background threads can
     * progress.
     */
    private fun idleUntil(check: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000
        while (!check()) { assertTrue("timed out", System.nanoTime() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /**
     * Builds points from flat x,y pairs with timestamps i*ms. For example, classify(0, 0, 100, 0)
     * gives (0, 0, 0) and (100, 0, 100). A null result means no pattern was recognised.
     */
    private fun classify(vararg xy: Int, ms: Int = 100): SpellTracePayload? {
        val points = xy.toList().chunked(2).mapIndexed { i, (x, y) -> GesturePoint(x.toDouble(), y.toDouble(), i * ms.toDouble()) }
        return StreamPlayController::class.java.getDeclaredMethod("classifySpellTrace", List::class.java)
            .apply { isAccessible = true }.invoke(controller, points) as SpellTracePayload?
    }

    @Test
    fun classifySpellTraceNamesPatternsAndScores() {
        // A straight line of three points and a short zigzag of four points are both refused.
        assertNull(classify(0, 0, 100, 0, 200, 0))
        assertNull(classify(0, 0, 10, 0, 20, 30, 35, 0))
        // A closed square is barrier. Its scores are rounded to three decimals before they are
        // compared.
        val barrier = classify(0, 0, 100, 0, 100, 100, 0, 100, 0, 0)!!
        assertEquals(listOf(0.9, 1.0, 0.476), listOf(barrier.confidence, barrier.speed, barrier.stability).map { Math.round(it * 1000) / 1000.0 })
        // Spacing the samples 1000 ms apart instead of 100 ms brings speed down to 0.14 for a
        // straight run.
        val slash = classify(0, 0, 40, 0, 80, 0, 120, 0, ms = 1000)!!
        assertEquals(listOf(0.657, 0.14, 1.0), listOf(slash.confidence, slash.speed, slash.stability).map { Math.round(it * 1000) / 1000.0 })
        assertEquals(
            listOf("barrier", "slash", "spiral", "hook", "sigil"),
            listOf(barrier, slash, classify(0, 0, 100, 10, 0, 20, 100, 30, 0, 40), classify(0, 0, 0, 100, 20, 100, 20, 80), classify(0, 0, 100, 0, 100, 100, 100, 101)).map { it!!.pattern }
        )
        // A right-to-left line that wobbles by ±1 still counts as slash.
        assertEquals("slash", classify(160, 0, 120, 1, 80, -1, 40, 1, 0, -1)!!.pattern)
    }

    @Test
    fun zonesAndSwipesMoveFocusAndBlockedZonesRefuseCommits() {
        // The token goes to APIClient and also into the wxgx_session preferences that the
        // controller reads.
        val token = runBlocking { WorldService.login("zones") }.token
        APIClient.setToken(token)
        app.getSharedPreferences("wxgx_session", 0).edit().putString("auth_token", token).commit()
        HeldTts.reset()
        controller.startPlaying("lantern-valley")
        idleUntil { HeldTts.finish(); controller.scenePhase.value == ScenePhase.READY && controller.choices.value.isNotEmpty() }
        // The id fills the first two fields, the uppercase id is the label that appears in zone
        // hints, and the hint text is "hint <id>".
        val slot = { id: String, direction: String -> SpaceSlotData(id, id, id.uppercase(), "hint $id", direction, "path") }
        // Calls the session's state-update callback directly, so the space arrives without any
        // server traffic.
        ReflectionHelpers.getField<GameSessionManager>(controller, "gameSession").onStateUpdate!!(StateUpdateData(
            space = ElasticSpaceData("A", "m", "explore", "c", listOf(slot("a", "center"), slot("b", "left"), slot("c", "right")))
        ))
        assertEquals("hint c", controller.actionPromptText.value)
        // "ahead" previews the center slot, which is labelled 前方.
        controller.previewZone("ahead")
        assertEquals(listOf("前方 · A", "hint a"), listOf(controller.zoneHint.value, controller.actionPromptText.value))
        // No slot lies behind, so the hint falls back to the blocked-direction text.
        controller.previewZone("behind")
        assertEquals("后方 · 这边走不通，换个方向试试。", controller.zoneHint.value)
        // Neither the swipe nor the tap commits anything: the phase stays READY.
        controller.handleGesture("up"); controller.tapZone("center")
        assertEquals(ScenePhase.READY, controller.scenePhase.value)
        // Each right swipe steps focus through the slots in the order b, c, a. A left swipe from a
        // returns to c.
        assertEquals(listOf("左边 · B", "右边 · C", "中央 · A", "右边 · C"), listOf("right", "right", "right", "left").map { controller.handleGesture(it); controller.zoneHint.value })
        controller.tapZone("left"); controller.previewZone("center")
        assertEquals(listOf(ScenePhase.READY, "右边 · C"), listOf(controller.scenePhase.value, controller.zoneHint.value))
        val session = ReflectionHelpers.getField<GameSessionManager>(controller, "gameSession")
        // A left swipe made while narration is playing is kept. After completion, the prompt shows
        // slot b's hint.
        session.onFullText!!("风停了。"); controller.handleGesture("left"); session.onComplete!!(); HeldTts.finish()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ScenePhase.READY, "hint b"), listOf(controller.scenePhase.value, controller.actionPromptText.value))
        controller.handleGesture("right")
        controller.tapZone("center")
        assertEquals(ScenePhase.TRANSITIONING, controller.scenePhase.value)
        // The committed body carries intent c, which is the slot the right swipe from b focused,
        // and not a.
        idleUntil { StandIns.game.received.any { "\"intent\":\"c\"" in it.second } }
    }
}
