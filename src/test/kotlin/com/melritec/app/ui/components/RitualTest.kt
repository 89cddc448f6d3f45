package com.melritec.app.ui.components

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import com.melritec.app.interaction.RitualCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RitualTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(object : ExternalResource() {
        override fun before() { app.getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit() }
    }).around(compose)

    private fun has(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(s: String) { compose.waitUntil(30_000) { has(s) }; compose.onAllNodesWithText(s, substring = true).onFirst().performClick(); compose.waitForIdle() }
    private fun find(v: View): RitualInkView? = v as? RitualInkView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    // Draws one stroke through the points of the 0.6-aspect frame, placed in the view's centred 0.6 box.
    private fun draw(vararg pts: Pair<Double, Double>) {
        val v = find(compose.activity.window.decorView)!!
        val w = minOf(v.width.toFloat(), v.height * 0.6f); val h = w / 0.6f
        val path = pts.toList().zipWithNext().flatMap { (a, b) -> (0 until 20).map { i -> a.first + (b.first - a.first) * i / 20 to a.second + (b.second - a.second) * i / 20 } } + pts.last()
        compose.runOnUiThread {
            path.forEachIndexed { i, (x, y) ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; path.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                val e = MotionEvent.obtain(0, i * 10L, action, (v.width - w) / 2 + x.toFloat() * w, (v.height - h) / 2 + y.toFloat() * h, 0)
                v.dispatchTouchEvent(e); e.recycle()
            }
        }
        compose.waitForIdle()
    }

    private fun openRitual() {
        click("直接进入 Demo")
        click("过桥")
        click("画符")
    }

    @Test
    fun castInStreamPlaySavesToAlbum() {
        openRitual()
        println("SIZE " + find(compose.activity.window.decorView)?.let { "${it.width}x${it.height}" })
        assertTrue(has("桥头阴影") && has("縛神符"))
        draw(0.2 to 0.2, 0.2 to 0.7, 0.8 to 0.7, 0.8 to 0.2)
        assertTrue(has("金光升空"))
        compose.waitUntil(30_000) { RitualCollection.read(app).isNotEmpty() }
        println(StandIns.game.received)
        println(RitualCollection.read(app))
    }
}
