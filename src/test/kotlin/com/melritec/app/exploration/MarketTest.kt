/*
 * Drives the night-market screen end to end under Robolectric and checks what the player sees and
 * hears. Each test opens the market from the home screen, sends it touch drags, taps, ink strokes,
 * text commands and voice results, then compares the view model's world state, the on-screen texts
 * and the TTS output with lines from the bundled manifest. The rule chain resets the view-model
 * factory and sets the tutorial flag before the activity starts. `open()` must run first in every
 * test, because it sets `tts` and `m`, which every later helper reads. The `Track` shadow captures
 * audio buffers so the ambience test can inspect the stereo mix.
 */
package com.melritec.app.exploration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import com.melritec.app.interaction.InkPoint
import com.melritec.app.interaction.OneStrokeRitual
import com.melritec.app.ui.components.RitualInkView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/**
 * Registering `Track` in the class-level config makes every `AudioTrack` created in these tests
 * use it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MarketTest.Track::class])
class MarketTest {
    /** Keeps the sound field's 20 ms stereo buffers and paces its loop as a real track would. */
    @Implements(AudioTrack::class)
    class Track : ShadowAudioTrack() {
        /**
         * Only writes of exactly 1764 shorts count as the sound field's buffers; other writes are
         * ignored. `copyOf` keeps each stored mix separate from the caller's array. The 20 ms
         * sleep makes the audio loop run at a real-time pace instead of spinning.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            if (size == 1764) { if (record) mixes += data.copyOf(); Thread.sleep(20) }
            return 0
        }
        /**
         * `record` is volatile because the test thread flips it while the audio thread reads it.
         * `mixes` is a `CopyOnWriteArrayList` so the test can copy it while the audio thread
         * appends.
         */
        companion object { @Volatile var record = false; val mixes = CopyOnWriteArrayList<ShortArray>() }
    }

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule runs first, then the inline `before()`, then `compose` launches
     * `MainActivity`. This order means the factory reset and the preference write happen before
     * the activity reads them.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule(start = false)).around(object : ExternalResource() {
        override fun before() {
            // Nulls the private static `_instance` of `AndroidViewModelFactory` by reflection, so
            // a factory cached in an earlier test's `Application` is not reused.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // `commit()` writes synchronously, so the flag is on disk before the activity
            // launches.
            app.getSharedPreferences("wxgx", Context.MODE_PRIVATE).edit().putBoolean("tutorial_completed", true).commit()
        }
    }).around(compose)
    /**
     * Parsed from the app's own assets, so expected texts always match what the screen loads.
     */
    private val manifest = Gson().fromJson(app.assets.open("nightmarket/manifest.json").reader(), MarketManifest::class.java)
    private lateinit var tts: ShadowTextToSpeech
    private lateinit var m: MarketViewModel

    /**
     * Joins an event's lines with newlines to form the exact text the screen shows and speaks.
     * `getValue` throws on an unknown key, so a mistyped event name fails the test instead of
     * matching nothing.
     */
    private fun t(key: String) = manifest.events.getValue(key).lines.joinToString("\n") { it.text }
    /**
     * Counts exact matches only. This lets a test check that an event was spoken just once, for
     * example the outside-bounds warning while the stick stays pushed against the edge.
     */
    private fun said(key: String) = tts.spokenTextList.count { it == t(key) }
    /**
     * The `true` argument searches the unmerged semantics tree, so texts inside merged nodes such
     * as buttons are listed one by one.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config }, true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
    /**
     * Advances the main looper's fake clock by `ms` and then waits for Compose. Hold lengths and
     * walking distances in the tests depend on this clock, not on real time.
     */
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }
    /**
     * Sends the semantic click action rather than a touch, then idles 60 ms so the resulting state
     * update is visible.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick); idle(60) }
    private fun world() = m.ui.value.world
    private fun Any.f(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    /**
     * Depth-first search that returns the first view of class `c`, checking children in index
     * order.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
    private fun <T : View> view(c: Class<T>) = find(compose.activity.window.decorView, c)!!

    /**
     * Precondition for every test: must run before any helper that uses `tts` or `m`.
     */
    private fun open(seed: MarketState? = null) {
        // A seed is written as JSON under the `state` key before the market opens, so the view
        // model starts from it. Without a seed, whatever was saved last is loaded.
        seed?.let { app.getSharedPreferences("nightmarket_v1", 0).edit().putString("state", Gson().toJson(it)).commit() }
        click("AI 探索")
        compose.waitUntil(10_000) { "纸城夜行 · 夜市" in texts() }
        // TTS initialisation is completed by hand with `SUCCESS`; assertions on spoken text rely
        // on it.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val root = compose.activity.viewModelStore
        // Searches the activity's store, plus every `ViewModelStore` found in a Map-typed field of
        // a view model held there, and takes the last `MarketViewModel` found. The cast to `Map`
        // assumes those fields hold maps.
        m = (listOf(root) + root.keys().mapNotNull { root[it] }.flatMap { vm -> vm.javaClass.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }.flatMap { f -> (vm.f(f.name) as Map<*, *>).values.filterIsInstance<ViewModelStore>() } })
            .flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<MarketViewModel>().last()
        idle(100)
    }
    /**
     * Waits until the home entry label shows again, so the next `open()` starts from home.
     */
    private fun leave() { click("返回"); compose.waitUntil(10_000) { "AI 探索" in texts() } }

    /**
     * Down time and event time are the same, so every event looks instantaneous; how long a press
     * lasts comes only from the idles in between.
     */
    private fun touch(action: Int, x: Float, y: Float) { val now = SystemClock.uptimeMillis(); view(MarketControls::class.java).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)) }
    /** Presses on the left or right half, moves by (dx, dy), keeps it there for ms and lets go. */
    private fun drag(left: Boolean, dx: Float, dy: Float, ms: Long) {
        // Presses at the centre of the left or right quarter of the controls, halfway down.
        val c = view(MarketControls::class.java); val x = c.width * if (left) 0.25f else 0.75f; val y = c.height / 2f
        // The single move holds the stick deflected for `ms` of fake time. With `dx = 0` and `dy =
        // -300` on the left, the player walks forward for the whole hold.
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_MOVE, x + dx, y + dy); idle(ms); touch(MotionEvent.ACTION_UP, x + dx, y + dy); idle(60)
    }
    /**
     * `holdMs` decides which action a tap becomes. In the tests, 0 ms inspects and 1000 ms talks.
     */
    private fun tap(holdMs: Long) { val c = view(MarketControls::class.java); touch(MotionEvent.ACTION_DOWN, c.width / 2f, c.height / 2f); idle(holdMs); touch(MotionEvent.ACTION_UP, c.width / 2f, c.height / 2f); idle(60) }
    /**
     * Points are normalised to the ink view and scaled by its size, with events 10 ms apart. At
     * least two points are needed: the `i == 0` branch comes first, so a single point sends only
     * `ACTION_DOWN`. The wait until `ritual` is null blocks until the stroke has been judged.
     */
    private fun draw(points: List<InkPoint>) {
        val v = view(RitualInkView::class.java); val now = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, a, p.x.toFloat() * v.width, p.y.toFloat() * v.height, 0))
        }
        compose.waitUntil(10_000) { m.ui.value.ritual == null }
        idle(60)
    }
    /**
     * Goes through the settings dialog to the text-command field, replaces its text and confirms.
     */
    private fun cmd(text: String) { click("设置"); click("文字指令"); compose.onNode(hasSetTextAction()).performTextReplacement(text); click("确定") }
    /**
     * Places the player at the tower's coordinates with the tower already discovered.
     */
    private val tower = MarketState(x = 18.0, y = 13.0, discovered = setOf("tower"))

    @Test
    fun homeOpensTheMarketThatWalksTurnsAndReportsAWallOnce() {
        open()
        assertTrue(t("arrival") in texts())
        assertEquals(t("arrival"), tts.spokenTextList.first())
        assertTrue("面向西" in texts())
        drag(left = true, dx = 0f, dy = -300f, ms = 5500)
        // Forward is west from the start (9, 14). Even at the unit-test rate of 0.13 per 0.05 s
        // (2.6/s), covering the 5.82 units to x = 3.18 takes about 2.2 s. The rest of the 5.5 s
        // hold is spent pressed at the edge, yet `outside` is spoken only once.
        assertEquals(3.18, world().x, 0.11)
        assertEquals(14.0, world().y, 0.01)
        assertEquals(1, said("outside"))
        // More than three footsteps must have played while walking.
        assertTrue(m.f("footsteps")!!.f("stepIndex") as Int > 3)
        drag(left = false, dx = 300f, dy = 0f, ms = 1000)
        // Shifting by 30 before `% 360` maps a heading of 350 to -10, so any heading within 30° of
        // north passes.
        assertEquals(0.0, (world().heading + 30) % 360 - 30, 30.0)
        assertTrue("面向北" in texts())
    }

    @Test
    fun nearLandmarksTapInspectsHoldTalksAndFarAwayIsTooFar() {
        open()
        // At the start no landmark is in reach, so the use action reports `too_far`.
        click("使用")
        assertEquals(t("too_far"), m.ui.value.text)
        drag(left = true, dx = 0f, dy = -300f, ms = 1000)
        drag(left = true, dx = 0f, dy = -300f, ms = 300)
        // Two drags reach the stage, but the arrival line is spoken only once.
        assertEquals(1, said("arrive_stage"))
        tap(0)
        assertEquals(t("stage_inspect"), m.ui.value.text)
        assertTrue("黄符纸" in NightMarket.inventory(world()))
        tap(1000)
        assertEquals(t("stage_talk"), m.ui.value.text)
        click("使用")
        assertEquals(t("use_hint"), m.ui.value.text)
        click("灌注")
        // Casting anywhere but the tower gives `cast_elsewhere`.
        assertEquals(t("cast_elsewhere"), m.ui.value.text)
        leave()
        // `world().copy(...)` keeps the inventory gained at the stage and moves the player near
        // the shop before reopening.
        open(world().copy(x = 18.0, y = 5.5))
        tap(1000)
        assertEquals(t("shop_talk"), m.ui.value.text)
        assertTrue("朱砂" in NightMarket.inventory(world()))
    }

    @Test
    fun theTowerRitualAndTheOtherEndings() {
        // `paper` and `ink` are the flags the tower cast needs; without both, `act` reports
        // `need_material`.
        open(tower.copy(flags = setOf("paper", "ink")))
        click("灌注")
        assertTrue("归船符" in texts())
        draw(listOf(InkPoint(0.2, 0.5), InkPoint(0.8, 0.5)))
        // The straight line fails the cast, and the failure then makes talking at the tower give
        // `tower_help` and the `mechanism` flag.
        assertEquals(t("cast_failed"), m.ui.value.text)
        click("交谈")
        assertEquals(t("tower_help"), m.ui.value.text)
        assertTrue("mechanism" in world().flags)
        click("灌注")
        // The closed triangle is judged weak, which leaves the `loose` flag and no ending.
        draw(listOf(InkPoint(0.5, 0.3), InkPoint(0.8, 0.7), InkPoint(0.2, 0.7), InkPoint(0.5, 0.3)))
        assertEquals(t("cast_weak"), m.ui.value.text)
        assertTrue("loose" in world().flags)
        click("灌注")
        draw(OneStrokeRitual.guide("sigil"))
        assertEquals(t("ending_sealed"), m.ui.value.text)
        assertEquals("sealed", world().ending)
        // `open` throws if the seal image is missing from the assets.
        app.assets.open("nightmarket/seal.png").close()
        leave()
        // With `testimony` and `name`, a talk at the tower ends the game as `home` and speaks that
        // ending.
        open(tower.copy(flags = setOf("testimony", "name")))
        click("交谈")
        assertEquals("home", world().ending)
        assertEquals(t("ending_home"), tts.lastSpokenText)
        leave()
        // With `rope` and `mechanism`, using the tower ends the game as `quiet`.
        open(tower.copy(flags = setOf("rope", "mechanism")))
        click("使用")
        assertEquals("quiet", world().ending)
        assertEquals(t("ending_quiet"), m.ui.value.text)
    }

    @Test
    fun theMapListsFivePlacesAndGuidesUntilCleared() {
        open()
        click("地图")
        // Each place is listed as its name and its sound, joined by a middle dot.
        NightMarket.places.forEach { p -> assertTrue("${p.name} · ${p.sound}" in texts()) }
        // Choosing the inn sets it as the beacon. Its guidance is shown and is spoken again while
        // walking.
        click("客栈 · 杯盏")
        assertEquals("inn", m.ui.value.beacon)
        assertTrue(m.ui.value.text.endsWith("去客栈。"))
        val before = tts.spokenTextList.size
        drag(left = true, dx = 0f, dy = -300f, ms = 1500)
        assertTrue(tts.spokenTextList.drop(before).any { it.endsWith("去客栈。") })
        click("地图")
        // Leaving map guidance clears the beacon. After the turn and walk that follow, no inn
        // guidance is spoken.
        click("返回长按探索")
        assertEquals(null, m.ui.value.beacon)
        val after = tts.spokenTextList.size
        drag(left = false, dx = 300f, dy = 0f, ms = 800)
        drag(left = true, dx = 0f, dy = -300f, ms = 1500)
        assertTrue(tts.spokenTextList.drop(after).none { it.endsWith("去客栈。") })
    }

    @Test
    fun textAndVoiceCommands() {
        open(MarketState(x = 5.5, y = 13.0, discovered = setOf("stage")))
        cmd("往前走")
        // From (5.5, 13) facing west, the walk command moves 1.3 units, to x = 4.2.
        assertEquals(5.5 - 1.3, world().x, 0.01)
        cmd("左转")
        // The left-turn command subtracts 90°, so the default heading of 270 becomes 180.
        assertEquals(180.0, world().heading, 0.01)
        cmd("查看")
        assertEquals(t("stage_inspect"), m.ui.value.text)
        cmd("问问他")
        assertEquals(t("stage_talk"), m.ui.value.text)
        cmd("休息")
        assertEquals(t("rest"), m.ui.value.text)
        cmd("客栈")
        assertEquals("inn", m.ui.value.beacon)
        cmd("唱首歌")
        // An unrecognised command leaves this reply.
        assertEquals("我再听一听。", m.ui.value.text)
        click("语音")
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The recogniser returns two candidates; only the first is used. A right turn takes 180
        // back to 270, where the second candidate would have given 90.
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("右转", "左转")))
        idle(60)
        assertEquals(270.0, world().heading, 0.01)
        // After the voice result, the game must not be left paused.
        assertEquals(false, m.ui.value.paused)
    }

    @Test
    fun abilitiesRestRestartAndSavedState() {
        open(tower.copy(flags = setOf("paper", "ink")))
        click("灌注")
        // This button starts a cast that finishes without a drawn stroke. The wait covers the
        // ritual closing.
        click("半笔天罚")
        compose.waitUntil(10_000) { m.ui.value.ritual == null }
        val a = world().abilities
        // That cast costs 8 mana and 5 stamina, the same costs `NightMarketTest` checks for a
        // strong cast.
        assertEquals(a.maxMana - 8, a.mana)
        assertEquals(a.maxStamina - 5, a.stamina)
        click("设置")
        click("我的能力")
        assertTrue("修习 ${a.level} 级 · 本次旅程" in texts() && "法力 ${a.mana}/${a.maxMana}" in texts() && "耐力 ${a.stamina}/${a.maxStamina}" in texts())
        click("继续探索")
        click("设置")
        // Resting restores mana and stamina to their maxima.
        click("歇息，明天再来")
        assertEquals(a.maxMana, world().abilities.mana)
        assertEquals(a.maxStamina, world().abilities.stamina)
        val saved = world()
        leave()
        open()
        // Reopening without a seed loads the state saved on leaving.
        assertEquals(saved, world())
        click("设置")
        click("重新开始")
        // Confirming the restart resets the world to the defaults, and the bag reports empty.
        click("清空行囊")
        assertEquals(MarketState(), world())
        click("设置")
        assertTrue("袖口还是空的，先去附近看看。" in texts())
        click("继续探索")
        leave()
        // Truncated JSON is stored as the saved state.
        app.getSharedPreferences("nightmarket_v1", 0).edit().putString("state", "{\"x\":").commit()
        open()
        assertEquals(MarketState(), world())
        // The unparsable text is loaded as a default state and kept verbatim under
        // `invalid_backup`.
        assertEquals("{\"x\":", app.getSharedPreferences("nightmarket_v1", 0).getString("invalid_backup", null))
    }

    @Test
    fun ambienceRendersAStereoMixNearALandmarkAndNothingWhenOff() {
        // Facing south next to the river, the river is the only source in range.
        open(MarketState(x = 12.0, y = 20.5, heading = 180.0, discovered = setOf("river")))
        idle(200)
        Track.mixes.clear(); Track.record = true
        compose.waitUntil(10_000) { Track.mixes.size > 5 }
        val mix = Track.mixes.toList()
        // Buffers are interleaved stereo: even indices are one channel and odd indices the other.
        // Each channel must peak above 10 in at least one buffer.
        assertTrue((0..1).all { ch -> mix.maxOf { b -> b.filterIndexed { i, _ -> i % 2 == ch }.maxOf { abs(it.toInt()) } } > 10 })
        click("设置")
        // `onNode` requires exactly one toggleable node in the settings dialog; here it switches
        // ambience off.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("继续探索")
        // Real sleeps are used because the audio thread runs at the `Track` pace, not on the fake
        // clock. The first 300 ms lets any buffer still in flight finish; the second window must
        // record nothing.
        Thread.sleep(300); Track.mixes.clear()
        Thread.sleep(300)
        Track.record = false
        // Confirms the silence comes from ambience being off, not from the game being paused.
        assertEquals(false, m.ui.value.paused)
        assertEquals(0, Track.mixes.size)
    }
}
