/*
 * Tests the judging of ritual strokes, the saved collection of finished rituals and the undo
 * history of ink. `OneStrokeRitual` and `RitualGeometry` score ink against a named template. They
 * must ignore where and how large a shape is drawn, and return the empty `Assessment` for ink they
 * reject. The Robolectric runner supplies the `Context` that `RitualCollection` saves to.
 */
package com.melritec.app.interaction

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RitualRulesTest {
    private fun line(vararg xy: Double) = xy.toList().chunked(2).map { InkPoint(it[0], it[1]) }
    /**
     * The default `Assessment` is what both judges return for rejected ink.
     */
    private val invalid = RitualGeometry.Assessment()

    @Test
    fun oneStrokeJudgesShapeNotPlacementAndRejectsInvalidInk() {
        val good = OneStrokeRitual.assess("barrier", listOf(OneStrokeRitual.guide("barrier")))
        assertEquals(RitualGeometry.Assessment(true, 100, "strong", 1.0, 1.0), good)
        // A smaller box elsewhere, and a circle begun at another point and drawn the other way, still judge strong.
        assertEquals("strong", OneStrokeRitual.assess("barrier", listOf(line(0.5, 0.5, 0.5, 0.75, 0.8, 0.75, 0.8, 0.5))).outcome)
        // 33 points at π/16 steps cover a full turn, so the ellipse closes on its starting point.
        val circle = (0..32).map { InkPoint(0.5 - sin((it + 9) * PI / 16) * 0.32, 0.5 - cos((it + 9) * PI / 16) * 0.192) }
        assertEquals("strong", OneStrokeRitual.assess("sigil", listOf(circle)).outcome)
        // A Z for a box, and a flat line, are scored but fail.
        val poor = OneStrokeRitual.assess("barrier", listOf(OneStrokeRitual.guide("slash")))
        assertTrue(poor.valid && poor.outcome == "failed" && poor.score < 48)
        assertEquals(0, OneStrokeRitual.assess("barrier", listOf(line(0.2, 0.5, 0.8, 0.5))).score)
        // Rejected: no strokes, two strokes, a single point, x past 1, a NaN, a scribble too
        // small, and a stroke of 257 points.
        for (ink in listOf(emptyList(), listOf(line(0.2, 0.2, 0.8, 0.8), line(0.2, 0.8, 0.8, 0.2)), listOf(line(0.5, 0.5)), listOf(line(0.2, 0.2, 1.2, 0.8)),
                listOf(line(0.2, Double.NaN, 0.8, 0.8)), listOf(line(0.5, 0.5, 0.53, 0.52, 0.5, 0.54)), listOf(List(257) { InkPoint(it / 300.0, 0.5) })))
            assertEquals(invalid, OneStrokeRitual.assess("barrier", ink))
    }

    @Test
    fun geometryWeighsCoverageAndPrecisionAndRejectsInvalidInk() {
        val guide = RitualGeometry.guide("barrier")
        assertEquals(RitualGeometry.Assessment(true, 100, "strong", 1.0, 1.0), RitualGeometry.assess("barrier", guide))
        // Tracing it three times is scribbling: 1.65 / 3 of the score.
        val sigil = RitualGeometry.guide("sigil")
        assertEquals(RitualGeometry.Assessment(true, 55, "weak", 1.0, 1.0), RitualGeometry.assess("sigil", sigil + sigil + sigil))
        val part = RitualGeometry.assess("barrier", guide.take(3))
        // The first three guide points lie exactly on the shape, so precision is 1.0, but they
        // cover too little of it to pass.
        assertTrue(part.valid && part.outcome == "failed" && part.precision == 1.0 && part.coverage < 0.45)
        // A stroke in a corner away from the guide is valid ink but scores 0.
        assertEquals(RitualGeometry.Assessment(true, 0, "failed", 0.0, 0.0), RitualGeometry.assess("barrier", listOf(line(0.02, 0.95, 0.3, 0.98))))
        // An unknown id falls back to the `zhuishen` template.
        assertEquals("zhuishen", RitualGeometry.template("unknown").id)
        // Rejected here: no strokes, 65 strokes, a single point, a negative coordinate, and a
        // stroke too small.
        for (ink in listOf(emptyList(), List(65) { line(0.1, 0.1, 0.2, 0.2) }, listOf(line(0.1, 0.1)), listOf(line(0.1, 0.1, -0.1, 0.2)), listOf(line(0.5, 0.5, 0.51, 0.52))))
            assertEquals(invalid, RitualGeometry.assess("barrier", ink))
    }

    @Test
    fun collectionKeepsBestHandDrawnNewestFirstUpToSixty() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        fun save(id: String, score: Int, assisted: Boolean) = RitualCollection.save(context, RitualMemento(id, "$id$score$assisted", "", "barrier", emptyList(), score, assisted, 0))
        fun name(id: String) = RitualCollection.read(context).single { it.id == id }.name
        save("a", 80, false)
        save("a", 100, true); save("a", 70, false)
        // A hand-drawn 80 is kept against an assisted 100 and a hand-drawn 70.
        assertEquals("a80false", name("a"))
        save("b", 90, true)
        assertEquals(listOf("b", "a"), RitualCollection.read(context).map { it.id })
        save("a", 80, false)
        // Saving an existing id moves it to the front even when its entry is kept.
        assertEquals(listOf("a", "b"), RitualCollection.read(context).map { it.id })
        save("b", 10, true)
        // An assisted entry is replaced by a later save, even a lower assisted one, and a
        // hand-drawn 5 then replaces that.
        assertEquals("b10true", name("b"))
        save("b", 5, false)
        assertEquals("b5false", name("b"))
        repeat(60) { save("n$it", 1, false) }
        val all = RitualCollection.read(context)
        assertEquals(60, all.size)
        // Only 60 entries are kept, newest first, so the older `a` and `b` and nothing else from
        // before are pushed out.
        assertEquals("n59" to "n0", all.first().id to all.last().id)
    }

    @Test
    fun inkHistoryLimitsStrokesAndUndoes() {
        val history = InkHistory()
        val stroke = line(0.1, 0.1, 0.2, 0.2).toMutableList()
        // The single-point stroke is not kept, and the history holds its own copy, so the later
        // `+=` on `stroke` doesn't show.
        history.add(line(0.5, 0.5)); history.add(stroke); stroke += InkPoint(0.3, 0.3)
        assertEquals(listOf(line(0.1, 0.1, 0.2, 0.2)), history.strokes)
        history.undo(); history.undo()
        assertEquals(0, history.strokes.size)
        history.redo()
        assertEquals(1, history.strokes.size)
        // Adding after an undo clears redo.
        history.undo(); history.add(line(0.4, 0.4, 0.5, 0.5)); history.redo()
        assertEquals(listOf(line(0.4, 0.4, 0.5, 0.5)), history.strokes)
        repeat(70) { history.add(line(0.1, 0.1, 0.2, 0.2)) }
        // 70 adds leave 64 strokes.
        assertEquals(64, history.strokes.size)
        history.clear()
        repeat(16) { history.add(List(256) { InkPoint(0.5, 0.5) }) }
        history.add(line(0.1, 0.1, 0.2, 0.2))
        // After 16 strokes of 256 points, a short seventeenth stroke is refused, so the limit
        // isn't only on the stroke count.
        assertEquals(16, history.strokes.size)
    }
}
