package com.melritec.app.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import com.melritec.app.interaction.InkPoint
import com.melritec.app.interaction.OneStrokeRitual
import com.melritec.app.interaction.RitualCollection
import com.melritec.app.interaction.TalismanGuides
import com.melritec.app.models.SpellcastingOpportunityData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class RitualTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(object : ExternalResource() {
        override fun before() { base = StandIns.game.received.size; app.getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit() }
    }).around(compose)
    private var base = 0
    /**
     * The corners of a rectangle, as fractions of the 0.6-aspect frame, traced in order.
     */
    private val box = listOf(0.2 to 0.2, 0.2 to 0.7, 0.8 to 0.7, 0.8 to 0.2)
    private val barrier = TalismanGuides.get("barrier")

    /**
     * Text matches as a substring. With enabled set to false, disabled nodes match as well.
     */
    private fun nodes(s: String, enabled: Boolean = true) = compose.onAllNodes(hasText(s, substring = true) and if (enabled) isEnabled() else SemanticsMatcher("any") { true })
    private fun has(s: String, enabled: Boolean = true) = nodes(s, enabled).fetchSemanticsNodes().isNotEmpty()
    private fun until(ok: () -> Boolean) = compose.waitUntil(60_000, ok)
    private fun click(s: String) { until { has(s) }; nodes(s).onFirst().performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
    private fun find(v: View): RitualInkView? = v as? RitualInkView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    /**
     * Searches windows from the newest one, so the ink view in a dialog wins over any ink view
     * beneath it.
     */
    private fun ink() = WindowManagerGlobal.getInstance().windowViews.reversed().filter { it.isAttachedToWindow }.firstNotNullOf(::find)
    /**
     * Only requests received after the baseline that carry a spellTrace are counted as casts.
     */
    private fun spells() = StandIns.game.received.drop(base).filter { "spellTrace" in it.second }.map { JsonParser.parseString(it.second).asJsonObject["spellTrace"].asJsonObject }
    private fun drawn(v: View) = shadowOf(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)).also(v::draw))
    /**
     * Draws the view into a bitmap and counts path draws whose paint matches the given ARGB
     * colour.
     */
    private fun paths(v: View, color: Long) = drawn(v).let { c -> (0 until c.pathPaintHistoryCount).count { c.getDrawnPathPaint(it).color == color.toInt() } }

    // One stroke through points of the 0.6-aspect frame, laid in the view's centred 0.6 box.
    private fun draw(vararg pts: Pair<Double, Double>) {
        val v = ink()
        // Fits the frame inside the view. For a 600×1200 view, w = min(600, 720) = 600 and h =
        // 1000, which leaves 100 px above and below.
        val w = minOf(v.width.toFloat(), v.height * 0.6f); val h = w / 0.6f
        // Splits each segment into 20 steps and adds the final point, so the stroke is dense.
        val path = pts.toList().zipWithNext().flatMap { (a, b) -> (0 until 20).map { i -> a.first + (b.first - a.first) * i / 20 to a.second + (b.second - a.second) * i / 20 } } + pts.last()
        compose.runOnUiThread {
            path.forEachIndexed { i, (x, y) ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; path.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                MotionEvent.obtain(0, i * 10L, action, (v.width - w) / 2 + x.toFloat() * w, (v.height - h) / 2 + y.toFloat() * h, 0).apply { v.dispatchTouchEvent(this); recycle() }
            }
        }
    }

    private fun openRitual(first: Boolean = true) {
        // Only the first opening navigates from the home screen. Later openings start again from
        // the scene's 画符 button.
        if (first) { click("剧本库"); click("直接进入 Demo"); click("过桥") }
        click("画符")
        until { has("半笔天罚") }
    }

    @Test
    fun strokeAlongGuideCastsThenSavesToAlbum() {
        openRitual()
        assertTrue(has("桥头阴影") && has("一笔起符 · 縛神符") && has(OneStrokeRitual.instruction("barrier")))
        // The guide draws one translucent path per stroke.
        assertEquals(barrier.strokes.size, paths(ink(), 0x66B0352A))
        // With the clock frozen, the 1000 ms state shows "符成" before any cast has been sent.
        compose.mainClock.autoAdvance = false
        draw(*box.toTypedArray())
        compose.mainClock.advanceTimeBy(1000)
        assertTrue(has("金光升空 · 符成", false))
        assertTrue(spells().isEmpty())
        compose.mainClock.autoAdvance = true
        until { has("桥头阴影·barrier符 · 已获得") }
        val sent = spells().single()
        assertEquals("barrier", sent["pattern"].asString)
        assertFalse(sent["assisted"].asBoolean)
        val saved = RitualCollection.read(app).single()
        assertEquals("lantern-valley-shadow-ward", saved.id)
        assertTrue(!saved.assisted && saved.score >= 80 && saved.strokes.single().size > 20)
        click("返回"); click("我的"); click("我的符册")
        until { has(saved.summary) }
        // The album draws the saved stroke once, in ink colour.
        assertTrue(has(saved.name) && has("縛神符 · ${saved.score} 分 · 亲手绘成") && paths(ink(), 0xFF21150F) == 1)
    }

    @Test
    fun assistedCastSavesGuideWhileDotsExitAndBackDoNotCast() {
        openRitual()
        // A dot and a tiny hook do not cast. The ritual stays open and shows the hint instead.
        draw(0.5 to 0.5, 0.5 to 0.5)
        draw(0.5 to 0.5, 0.53 to 0.52, 0.5 to 0.54)
        compose.waitForIdle()
        assertTrue(has("半笔天罚") && has("不必对准底图"))
        click("退出")
        assertFalse(has("半笔天罚"))
        openRitual(false)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(has("半笔天罚"))
        assertTrue(spells().isEmpty())
        openRitual(false)
        click("半笔天罚")
        until { RitualCollection.read(app).isNotEmpty() }
        assertTrue(spells().single()["assisted"].asBoolean)
        val saved = RitualCollection.read(app).single()
        assertTrue(saved.assisted)
        // An assisted cast saves the guide itself as its strokes.
        assertEquals(listOf(OneStrokeRitual.guide("barrier")), saved.strokes)
    }

    @Test
    fun demoOpensTracingTutorialAndClosingSpeaksGuideAgain() {
        openRitual()
        click("示范")
        val n = barrier.strokes.size
        // On the first segment, the previous-segment button exists but is disabled.
        assertTrue(has("1 / $n 段") && has("上一段", false) && !has("上一段"))
        click("下一段")
        assertTrue(has("2 / $n 段"))
        compose.mainClock.autoAdvance = false
        click("自动演示")
        // Auto demo moves on one segment, from 2 to 3, within 1300 ms.
        compose.mainClock.advanceTimeBy(1300)
        assertTrue(has("3 / $n 段") && has("暂停"))
        compose.mainClock.autoAdvance = true
        until { has("$n / $n 段") && has("自动演示") }
        assertFalse(has("下一段"))
        click("上一段")
        assertTrue(has("${n - 1} / $n 段"))
        // Only the current segment is drawn in the opaque guide colour.
        assertEquals(1, paths(ink(), 0xFFB0352A))
        click("看原图")
        assertTrue(has("看行笔") && "talisman_fushen" in drawn(ink()).description && paths(ink(), 0xFFB0352A) == 0)
        click("来源网页")
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to barrier.sourceUrl, opened.action to opened.dataString)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.clearLastSpokenText()
        click("取消数字符箓")
        assertFalse(has("看行笔"))
        // Closing the tutorial speaks the instruction again.
        assertEquals(OneStrokeRitual.instruction("barrier"), tts.lastSpokenText)
    }

    @Test
    fun tracingListOpensTutorialForEachTalisman() {
        click("我的"); click("符箓临摹")
        for (pattern in listOf("barrier", "sigil", "slash")) {
            val t = TalismanGuides.get(pattern)
            click(t.name)
            until { has("1 / ${t.strokes.size} 段") }
            assertTrue(has(t.licenseNote))
            click("取消数字符箓")
            assertFalse(has("1 / ${t.strokes.size} 段"))
        }
    }

    @Test
    fun powerLimitedCapsStrongCastAtWeak() {
        var sent: List<List<InkPoint>>? = null
        compose.runOnUiThread {
            // Composes the canvas directly with a power-limited opportunity. The cast callback
            // captures the submitted strokes.
            compose.activity.setContent { RitualCanvas(SpellcastingOpportunityData("o", "试符", "", "barrier", "low", powerLimited = true), {}, { s, _ -> sent = s }, {}, {}) }
        }
        until { has("气息不足") }
        compose.mainClock.autoAdvance = false
        draw(*box.toTypedArray())
        compose.mainClock.advanceTimeBy(500)
        assertTrue(has("这一次，勉强能用。", false))
        compose.mainClock.autoAdvance = true
        until { sent != null }
        // The same strokes assess as strong on their own, so the weak result on screen came only
        // from the power limit.
        assertTrue(OneStrokeRitual.assess("barrier", sent!!).outcome == "strong")
    }
}
