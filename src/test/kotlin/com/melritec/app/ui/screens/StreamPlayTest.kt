/*
 * Drives MainActivity under Robolectric from the story library into a play scene and checks three
 * records together: the request bodies StandIns.game collected, the Compose text on screen, and
 * the lines in HeldTts.spoken. Every test starts with launch, which writes preferences and clears
 * the shared recorders before the activity exists. Most tests then call openDemo to reach the
 * first narration. Waiting goes through until, which polls the Compose tree and, on timeout,
 * reports screen texts, sent bodies and spoken lines together. Narration advances as tests call
 * HeldTts.finish(), directly or through speakUntil.
 */
package com.melritec.app.ui.screens

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import com.melritec.app.audio.HeldTts
import com.melritec.app.audio.core.AudioEngine
import com.melritec.app.audio.core.AudioSource
import com.melritec.app.audio.synthesizer.DroneSynthesizer
import com.melritec.app.audio.synthesizer.RainSynthesizer
import com.melritec.app.preferences.AppPreferences
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import standins.StandIns

/**
 * HeldTts is registered as the TextToSpeech shadow for every test here, which is what fills
 * HeldTts.spoken and what finish() and reset() act on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldTts::class])
class StreamPlayTest {
    /**
     * The rule is empty because launch starts the activity itself through ActivityScenario; the
     * rule only supplies the Compose test APIs.
     */
    private val compose = createEmptyComposeRule()
    /**
     * StandInsRule is the outer rule, so whatever it sets up is in place before the Compose rule
     * starts and stays until after it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until launch runs, so close only closes a scenario that was actually launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val sensors get() = app.getSystemService(SensorManager::class.java)!!

    @After fun close() { scenario?.close() }

    /**
     * Everything here happens before ActivityScenario.launch, so the activity sees it from the
     * start. Each pair is stored as a boolean in the "reading" preferences; for example,
     * launch("touch_zones" to false) turns touch zones off.
     */
    private fun launch(vararg reading: Pair<String, Boolean>) {
        // commit writes synchronously, so the flag is stored before the activity launches.
        app.getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit()
        app.getSharedPreferences("reading", 0).edit().apply { reading.forEach { putBoolean(it.first, it.second) } }.commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers an accelerometer so getDefaultSensor in the shake test finds one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // HeldTts, AudioEngine and StandIns.game keep their state across tests in the process, so
        // speech, sources and recorded requests are cleared here.
        HeldTts.reset(); AudioEngine.removeAllSources(); StandIns.game.received.clear()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Collects every Text entry from the unmerged tree (the true argument) and flattens nodes that
     * carry several strings; it is used only to describe the screen in failure messages.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config }, true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 40 s, and waitForIdle inside each check lets pending recomposition and
     * main-looper work run first. Any failure, a timeout included, is rethrown as an
     * AssertionError naming what was awaited.
     */
    private fun until(what: String, check: () -> Boolean) = try { compose.waitUntil(40_000) { compose.waitForIdle(); check() } } catch (e: Throwable) {
        throw AssertionError("$what; screen ${texts()}; sent ${StandIns.game.received}; spoken ${HeldTts.spoken}", e)
    }
    private fun waitText(text: String) = until(text) { has(text) }
    private fun actions() = StandIns.game.received.filter { it.first.endsWith("/play/action") }.map { it.second }
    /**
     * A plain substring test on raw JSON, so callers pass the quoted form, such as
     * "\"intent\":\"go_bridge\"".
     */
    private fun sent(part: String) = actions().any { part in it }
    /**
     * Invokes the node's OnClick semantics action directly, so no pointer event reaches the root's
     * gesture handling.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Coordinates are fractions of the root size: x 0.05 is the left edge, 0.95 the right edge and
     * 0.5 the centre.
     */
    private fun touch(x: Float, y: Float) = compose.onRoot().performTouchInput { click(Offset(width * x, height * y)) }
    /**
     * Swipes from (0.5, 0.4) by the given fractions over 200 ms. For example, drag(0.3f, 0f) ends
     * at 0.8 of the width, and drag(0f, -0.3f) ends at 0.1 of the height.
     */
    private fun drag(dx: Float, dy: Float) = compose.onRoot().performTouchInput {
        swipe(Offset(width * 0.5f, height * 0.4f), Offset(width * (0.5f + dx), height * (0.4f + dy)), 200)
    }
    /**
     * Finishes held speech on every poll, so the app moves through queued sentences until the text
     * appears.
     */
    private fun speakUntil(text: String) = until(text) { HeldTts.finish(); has(text) }
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Advances the main looper's clock, so delayed tasks such as poll timers run without real
     * waiting.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The demo entry can be on screen but disabled, so this waits until some matching node lacks
     * the Disabled property.
     */
    private fun library() {
        waitText("剧本库"); tap("剧本库")
        until("demo enabled") { compose.onAllNodesWithText("直接进入 Demo").fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
    }
    private fun enterDemo() = compose.onNodeWithText("直接进入 Demo").performScrollTo().performClick()

    /**
     * With ready = false it returns once the first narration text shows, while speech is still
     * held. With true it keeps finishing speech until the choice prompt appears.
     */
    private fun openDemo(ready: Boolean = true) {
        library(); enterDemo()
        waitText("雨落在石阶上")
        if (ready) speakUntil("选择下一步")
    }

    /**
     * Start must precede the first action, and only the first sentence is spoken while speech is
     * held. Re-entering after back must send a describe-surroundings request.
     */
    @Test
    fun startingWorldNarratesSpeaksOffersSlotsAndResumes() {
        launch(); openDemo(ready = false)
        val paths = StandIns.game.received.map { it.first }
        // indexOf gives -1 for a missing start, and an empty range results when no action was
        // sent, so either case fails.
        assertTrue(paths.indexOf("/api/worlds/lantern-valley/play/start") in 0 until paths.indexOf("/api/worlds/lantern-valley/play/action"))
        assertTrue(actions().first().contains("\"gesture\":\"up\""))
        assertTrue(has("跳过")); assertFalse(has("过桥"))
        // Only the first sentence is spoken so far; the second joins HeldTts.spoken once
        // speakUntil finishes the first.
        assertEquals("雨落在石阶上，谷口的风带着灯油的气味。", HeldTts.spoken.first())
        speakUntil("选择下一步")
        assertTrue("左边是竹林，前方是一座木桥。" in HeldTts.spoken)
        tap("过桥")
        until("intent") { sent("\"intent\":\"go_bridge\"") }
        waitText("桥下溪水很急")
        back(); waitText("直接进入 Demo"); enterDemo()
        until("resumed") { sent("\"specialAction\":\"describe_surroundings\"") }
    }

    /**
     * Starting a world stores last_session_id in wxgx_session, and backing out to the library must
     * remove it along with last_session_world_id.
     */
    @Test
    fun leavingWithBackEndsSession() {
        launch(); openDemo(ready = false)
        val session = app.getSharedPreferences("wxgx_session", 0)
        assertTrue(session.contains("last_session_id"))
        back(); waitText("剧本库")
        until("session ids removed") { !session.contains("last_session_id") && !session.contains("last_session_world_id") }
    }

    /**
     * Edge taps only preview a choice, and a centre tap commits the last previewed one: after
     * left, right, left, the centre sends go_grove.
     */
    @Test
    fun touchZonesPreviewAndCentreCommits() {
        launch(); openDemo()
        touch(0.05f, 0.4f); waitText("左边 · 进竹林")
        touch(0.95f, 0.4f); waitText("右边 · 这边走不通")
        touch(0.05f, 0.4f); waitText("左边 · 进竹林")
        touch(0.5f, 0.4f)
        until("centre commit") { sent("\"intent\":\"go_grove\"") }
        waitText("竹林里很静")
    }

    /**
     * With zones off, a double tap skips the rest of the narration, so the second sentence is
     * never spoken. Each swipe right moves focus one choice forward, a swipe left steps back, and
     * a swipe up commits the focused choice.
     */
    @Test
    fun zonesOffDoubleTapSkipsSwipesBrowseAndUpCommits() {
        launch("touch_zones" to false); openDemo(ready = false)
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.5f, height * 0.4f)) }
        waitText("选择下一步")
        assertFalse("左边是竹林，前方是一座木桥。" in HeldTts.spoken)
        drag(0.3f, 0f); waitText("左边 · 进竹林")
        drag(0.3f, 0f); waitText("前方 · 过桥")
        drag(-0.3f, 0f); waitText("左边 · 进竹林")
        drag(0f, -0.3f)
        until("up commits focus") { sent("\"intent\":\"go_grove\"") }
    }

    /**
     * Speech recognised after a plain centre tap is never sent. A press held 1.5 s shows the
     * listening prompt, and the result given after release goes out as voiceText.
     */
    @Test
    fun longPressSendsVoiceAndEarlyReleaseCancels() {
        launch("touch_zones" to false); openDemo()
        fun recognise(text: String) = compose.runOnIdle {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            })
        }
        touch(0.5f, 0.4f); recognise("不要发送")
        waitText("显示"); tap("显示"); waitText("选择下一步")
        assertFalse(sent("voiceText"))
        // The small move delivers an event at the advanced time while the finger is still down.
        compose.onRoot().performTouchInput { down(Offset(width * 0.5f, height * 0.4f)); advanceEventTime(1500); moveBy(Offset(1f, 0f)) }
        waitText("正在听，松手后发送")
        compose.onRoot().performTouchInput { up() }
        recognise("往前走")
        until("voice action") { sent("\"voiceText\":\"往前走\"") }
    }

    /**
     * In the second explore entry's world, continue must send exactly one more action, and it must
     * be an "up" gesture.
     */
    @Test
    fun continueWithNoSlotsSendsUp() {
        launch(); waitText("我的"); tap("我的")
        waitText("发现世界"); tap("发现世界")
        waitText("盐道夜行"); until("explore") { compose.onAllNodesWithText("AI 探索").fetchSemanticsNodes().size >= 2 }
        compose.onAllNodesWithText("AI 探索")[1].performScrollTo().performClick()
        speakUntil("选择下一步"); tap("继续")
        until("second up") { actions().size == 2 && actions()[1].contains("\"gesture\":\"up\"") }
    }

    @Test
    fun shakeAsksToDescribeSurroundings() {
        launch(); openDemo()
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A single accelerometer reading of 20 on the x axis is enough for the app to count a
        // shake.
        compose.runOnIdle { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor!!).setValues(floatArrayOf(20f, 0f, 0f)).build()) }
        until("shake") { sent("\"specialAction\":\"describe_surroundings\"") }
        waitText("你停下来，仔细听四周")
    }

    @Test
    fun menuShowsAbilitiesStoryTextAndChangesSpeed() {
        launch(); openDemo()
        tap("菜单"); waitText("修习 1 级 · 法力 24/24")
        tap("故事文字"); waitText("通往木桥"); Espresso.pressBack()
        tap("菜单"); waitText("我的能力"); tap("我的能力")
        waitText("修习 1 级 · 本次旅程"); assertTrue(has("法力 24/24")); Espresso.pressBack()
        tap("1.0x"); waitText("1.5×"); tap("1.5×"); tap("完成")
        waitText("1.5x")
        // Reads TextToSpeech's private mParams, where setSpeechRate stores the rate times 100, so
        // 1.5× gives 150.
        val params = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    }

    @Test
    fun pauseDropsNarrationAndContinueResumes() {
        launch(); openDemo(ready = false)
        // All three pointers go down before any lifts, so the app sees a three-finger touch.
        compose.onRoot().performTouchInput {
            (0..2).forEach { down(it, Offset(width * (0.3f + it * 0.2f), height * 0.4f)) }
            (0..2).forEach { up(it) }
        }
        waitText("故事已暂停")
        assertEquals("先停一会儿。准备好了，再继续。", HeldTts.spoken.last())
        // Finishing the pause line must not bring back the narration the pause dropped.
        compose.runOnIdle { HeldTts.finish() }
        assertFalse("左边是竹林，前方是一座木桥。" in HeldTts.spoken)
        tap("继续"); waitText("选择下一步")
        tap("菜单"); waitText("暂停故事"); tap("暂停故事"); waitText("故事已暂停")
        tap("继续"); until("dialog closed") { !has("故事已暂停") }
        tap("过桥")
        until("resumed choice") { sent("\"intent\":\"go_bridge\"") }
    }

    @Test
    fun illustrationShowsAfterPollAndRetryLoadsOnceBack() {
        launch(); openDemo(ready = false)
        until("illustration requested") { StandIns.game.received.any { it.first.endsWith("/play/illustration") } }
        waitText("正在准备场景")
        // With the host stopped, polls fail; idleFor(1) in each check lets the next poll fire.
        StandIns.stop("api.backend.example")
        until("retry") { idleFor(1); has("重试") }
        StandIns.start("api.backend.example")
        tap("重试")
        // Poll paths carry the key after /play/illustration, so endsWith counts only the two start
        // requests.
        until("pending again") { StandIns.game.received.count { it.first.endsWith("/play/illustration") } == 2 }
        until("image shown") { idleFor(1); compose.onAllNodesWithContentDescription("场景背景").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(has("重试"))
    }

    /**
     * Renders each AudioSource into its own zeroed 2048-sample buffer and sums the buffers, so one
     * source's samples never carry into the next.
     */
    private fun mix(): FloatArray {
        val out = FloatArray(2048); val part = FloatArray(2048)
        sources().forEach { part.fill(0f); it.render(part, part.size); part.forEachIndexed { i, v -> out[i] += v } }
        return out
    }

    private fun sources() = ReflectionHelpers.getStaticField<List<AudioSource>>(AudioEngine::class.java, "sources")

    @Test
    fun ambienceStartsSynthesizersAndMixIsAudible() {
        launch(); openDemo()
        until("rain") { sources().any { it is RainSynthesizer } }
        assertTrue(mix().any { kotlin.math.abs(it) > 0.01f })
        // Gives the intensity of the only DroneSynthesizer, or 0 when there is none or more than
        // one.
        val mood = { sources().filterIsInstance<DroneSynthesizer>().singleOrNull()?.let { ReflectionHelpers.getField<Float>(it, "intensity") } ?: 0f }
        until("calm mood") { mood() > 0.1f }
        // Toggles ambience through the activity's AppPreferences view model; the mood must come
        // back above 0.1 after off and on.
        val ambience = { on: Boolean -> scenario!!.onActivity { ViewModelProvider(it)[AppPreferences::class.java].run { update(state.value.copy(ambience = on)) } }; compose.waitForIdle() }
        ambience(false); ambience(true)
        until("calm mood again") { mood() > 0.1f }
    }

    @Test
    fun ambienceOffLeavesMixSilent() {
        launch("ambience" to false); openDemo()
        assertTrue("${sources()}", mix().all { it == 0f })
    }

    /**
     * Clearing the server's sessions map makes the next action return an error event, which must
     * be spoken before choices return.
     */
    @Test
    fun errorEventIsSpokenAndSceneReturnsToReady() {
        launch(); openDemo()
        ReflectionHelpers.getField<MutableMap<*, *>>(StandIns.game, "sessions").clear()
        tap("过桥")
        until("spoken") { HeldTts.spoken.any { "找不到这个会话" in it } }
        speakUntil("选择下一步")
    }

    /**
     * A backend stopped after the library loads still leads to a connection failure message, then
     * the choice prompt with continue.
     */
    @Test
    fun standInStoppedAtStartShowsConnectionFailed() {
        launch(); library()
        StandIns.stop("api.backend.example"); enterDemo()
        waitText("连接失败"); waitText("选择下一步"); assertTrue(has("继续"))
    }
}
