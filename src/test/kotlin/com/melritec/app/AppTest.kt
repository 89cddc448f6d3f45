package com.melritec.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.services.APIClient
import com.melritec.app.services.GameSessionManager
import com.melritec.app.ui.screens.ScriptScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowTextToSpeech
import standins.StandIns

/** The launch, sign-in, home, tutorial, script and discover jobs through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class AppTest {
    /**
     * Created empty because each test starts MainActivity itself through launch() or home(),
     * sometimes more than once.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Counts the matching semantics nodes; with substring true, text that merely contains the
     * argument also counts.
     */
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    /**
     * Polls for up to 20 seconds and idles Compose before each check, so recompositions caused by
     * network replies have landed before the condition is read.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }
    private fun await(text: String, substring: Boolean = false) = until { count(text, substring) > 0 }
    /**
     * Clicks the first match, because the same label can appear more than once on screen.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    private fun paths() = StandIns.game.received.map { it.first }
    private fun awaitPath(path: String) = until { path in paths() }

    @Before
    fun setUp() {
        // Cleared before each test so that path and auth assertions see only the current test's
        // requests.
        StandIns.game.received.clear()
    }

    /**
     * Marks the tutorial as done so the launch goes straight to home; commit() writes
     * synchronously, so the flag is in place before the activity reads it.
     */
    private fun home(): ActivityScenario<MainActivity> {
        prefs("wxgx").edit().putBoolean("tutorial_completed", true).commit()
        return launch()
    }

    /**
     * With the speech engine shut down, the first prompt must still appear on screen and a right
     * swipe must still move on to the next step.
     */
    @Test
    fun tutorialGoesOnWhenTheSpeechEngineRefusesToSpeak() {
        launch().use {
            ShadowTextToSpeech.getLastTextToSpeechInstance()!!.shutdown()
            compose.mainClock.advanceTimeBy(600); await("向右滑动试试", substring = true)
            compose.onRoot().performTouchInput { swipeRight() }
            await("现在向左滑动。")
        }
    }

    @Test
    fun firstLaunchTutorialThenStraightHome() {
        // The tutorial's steps in the order it asks for them.
        val steps = listOf("right", "left", "up", "tap", "double_tap", "two_finger_tap", "long_press", "shake", "three_finger")
        fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
        fun settle() { compose.mainClock.advanceTimeBy(600); compose.waitForIdle() }
        fun gesture(name: String) {
            val root = compose.onRoot()
            // Puts n pointers down 60 px apart starting at the centre, then lifts them all, which
            // makes one multi-finger tap.
            fun fingers(n: Int) = root.performTouchInput { repeat(n) { down(it, center + Offset(it * 60f, 0f)) }; repeat(n) { up(it) } }
            when (name) {
                "right" -> root.performTouchInput { swipeRight() }
                "left" -> root.performTouchInput { swipeLeft() }
                "up" -> root.performTouchInput { swipeUp() }
                "tap" -> root.performTouchInput { click() }
                "double_tap" -> root.performTouchInput { doubleClick() }
                "two_finger_tap" -> fingers(2)
                "three_finger" -> fingers(3)
                "long_press" -> root.performTouchInput { longClick() }
                else -> shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build(), floatArrayOf(20f, 0f, 9.8f)).build())
            }
            settle()
        }
        // During each step the next step's gesture must add no speech, and the right gesture must
        // then add two utterances, or one on the last step. For example, on step right with one
        // utterance already spoken, the wrong swipe leaves the count at 1 and the right swipe
        // raises it to 3.
        launch().use {
            settle()
            assertTrue(spoken().single().startsWith("欢迎来到无尽想想"))
            steps.forEachIndexed { i, step ->
                val before = spoken().size
                // The next gesture wraps round to right after the last step, and shake is replaced
                // by right.
                gesture(steps[(i + 1) % steps.size].takeIf { it != "shake" } ?: "right")
                assertEquals("wrong gesture at $step", before, spoken().size)
                gesture(step)
                assertEquals("step $step", before + if (i < steps.lastIndex) 2 else 1, spoken().size)
            }
            await("闭上眼，听一个故事")
        }
        assertTrue(prefs("wxgx").getBoolean("tutorial_completed", false))
        // On the second launch home must be shown exactly once straight away, and the latest
        // speech instance must still be the one kept from the first launch.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        launch().use {
            compose.waitForIdle()
            assertEquals(1, count("闭上眼，听一个故事"))
            settle()
            assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() === tts)
        }
    }

    @Test
    fun guestSignInAndRelaunch() {
        // Launches home, waits for the discover request and returns only the auth requests of that
        // launch, in the order they arrived.
        fun launchAuth(): List<Pair<String, String>> {
            StandIns.game.received.clear()
            home().use { awaitPath("/api/worlds/discover") }
            return StandIns.game.received.filter { it.first.startsWith("/api/auth/") }
        }
        val first = launchAuth()
        val session = prefs("wxgx_session")
        val code = session.getString("guest_login_code", null)!!
        val token = session.getString("auth_token", null)!!
        val login = "/api/auth/wechat/login" to "{\"code\":\"$code\"}"
        // The first launch makes one login with the guest code stored in the session prefs.
        assertEquals(listOf(login), first)
        // With a token already saved, the next launch only checks the session.
        assertEquals(listOf("/api/auth/session" to ""), launchAuth())
        APIClient.setToken("stale")
        // After the token is replaced with a rejected one, the session check is followed by a
        // login with the same guest code, and the new token must differ from both the old and the
        // stale one.
        assertEquals(listOf("/api/auth/session" to "", login), launchAuth())
        assertFalse(session.getString("auth_token", null) in listOf(token, "stale"))
    }

    @Test
    fun homeTabs() {
        home().use {
            await("竹林回声")
            assertEquals(1, count("纸城夜行"))
            val names = listOf("灯笼谷（官方示范）", "雾渡", "竹林回声")
            names.forEach { assertEquals(it, 1, count(it)) }
            // The three world names must be laid out left to right in list order, and all of them
            // below 纸城夜行.
            val lefts = names.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
            assertEquals(lefts.sorted(), lefts)
            assertTrue(compose.onNodeWithText("纸城夜行").fetchSemanticsNode().boundsInRoot.bottom < compose.onNodeWithText(names[0]).fetchSemanticsNode().boundsInRoot.top)
            click("剧本库")
            compose.onNode(hasSetTextAction()).performTextReplacement("雾")
            // Searching 雾 in the library tab keeps only 雾渡; a query that matches nothing shows the
            // empty message.
            assertEquals(listOf(1, 0, 0), listOf("雾渡", "竹林回声", "纸城夜行").map { count(it) })
            compose.onNode(hasSetTextAction()).performTextReplacement("没有这个")
            assertEquals(1, count("没有找到相关剧本"))
            click("我的")
            assertEquals(1, count("你好，旅人"))
            listOf("我的符册", "符箓临摹", "发现世界", "账户", "设置").forEach { assertEquals(it, 1, count(it)) }
        }
    }

    @Test
    fun homeOfflineThenReload() {
        StandIns.stop()
        home().use {
            await("暂时无法连接", substring = true)
            assertEquals(1, count("纸城夜行"))
            StandIns.start()
            click("重新加载")
            await("竹林回声")
            assertEquals(0, count("暂时无法连接", substring = true))
        }
    }

    @Test
    fun resumeOffer() {
        // Stores a last session id and world so that home offers to resume that session.
        val store = { prefs("wxgx_session").edit().putString("last_session_id", "s1").putString("last_session_world_id", "lantern-valley").commit() }
        store()
        home().use {
            await("继续上次的旅程")
            // Waits until there is a token and the world name appears more than once before
            // clicking continue, which must then start play in that world.
            until { APIClient.hasToken && count("灯笼谷（官方示范）") > 1 }
            click("继续")
            awaitPath("/api/worlds/lantern-valley/play/start")
        }
        store()
        home().use {
            await("继续上次的旅程")
            click("忽略")
            assertEquals(0, count("继续上次的旅程"))
            // Ignoring the offer must hide it and also leave no resumable session.
            assertFalse(GameSessionManager.hasResumableSession(app))
        }
    }

    @Test
    fun scriptScreen() {
        home().use {
            await("竹林回声")
            until { APIClient.hasToken }
            click("灯笼谷（官方示范）")
            await("守林人")
            listOf("跟着一盏走失的灯笼", "第一章 雨夜", "第二章 灯火").forEach { assertEquals(it, 1, count(it, substring = true)) }
            // The collapsed script shows the summary and chapter titles but not the body text;
            // 显示全文 reveals the places and the body and hides the first chapter heading.
            assertEquals(0, count("雨落在石阶上", substring = true))
            click("显示全文")
            // The two-character place names are matched exactly and the longer sentence as a
            // substring.
            listOf("谷口", "木桥", "竹林", "小庙", "雨落在石阶上").forEach { assertEquals(it, 1, count(it, substring = it.length > 2)) }
            assertEquals(0, count("第一章 雨夜"))
            click("开始旅程")
            awaitPath("/api/worlds/lantern-valley/play/start")
        }
        home().use {
            await("阅读剧本")
            click("阅读剧本")
            await("开始旅程")
            click("开始旅程")
            await("交谈")
        }
        home().use {
            // Puts a script screen for an unknown world in place of the content to reach its
            // failure state.
            it.onActivity { a -> a.setContent { ScriptScreen("no-such-world", {}, { _, _ -> }, {}) } }
            await("剧本载入失败，请检查网络后重试。")
            val tries = paths().count { it == "/api/worlds" }
            click("重试")
            // Retry must fetch /api/worlds again and end with a single retry button on screen.
            until { paths().count { it == "/api/worlds" } > tries && count("重试") == 1 }
        }
    }

    @Test
    fun discover() {
        home().use {
            until { APIClient.hasToken }
            click("我的")
            click("发现世界")
            await("盐道夜行")
            assertEquals(1, count("竹林回声"))
            // Stops only the worlds host, so refresh fails while the list already loaded stays on
            // screen; after a restart, refresh must clear the error.
            StandIns.stop("worlds-api.example")
            click("刷新")
            await("加载失败", substring = true)
            assertEquals(1, count("盐道夜行"))
            StandIns.start("worlds-api.example")
            click("刷新")
            until { count("加载失败", substring = true) == 0 && count("盐道夜行") == 1 }
            click("AI 探索")
            // AI 探索 must start play in bamboo-echo.
            awaitPath("/api/worlds/bamboo-echo/play/start")
        }
    }
}
