/*
 * Scores a single ink stroke against a reference shape and grades it. guide supplies reference
 * polylines in unit coordinates: "barrier" and "slash" have their own four-point paths, and any
 * other pattern gets a circle. fromCanvas remaps raw canvas points by the canvas aspect. assess
 * validates the stroke, then runs both the stroke and the guide through normalize and resample so
 * they can be compared point by point. It combines mean distance, path-length ratio, closure gap
 * and proportion into a 0–100 score with a grade.
 */
package com.melritec.app.interaction

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

object OneStrokeRitual {
    const val VERSION = "one-stroke-v1"

    fun instruction(pattern: String) = if (pattern == "barrier") "按住，一笔向下、向右、再向上，像写一个开口朝上的框。松手起符。" else if (pattern == "slash") "按住，一笔向右、斜向左下、再向右，像写一个 Z。松手起符。" else "按住，画一个圆，回到起点，不要抬手。画好后松手起符。"

    fun guide(pattern: String): List<InkPoint> {
        if (pattern == "barrier") return listOf(InkPoint(0.2, 0.2), InkPoint(0.2, 0.7), InkPoint(0.8, 0.7), InkPoint(0.8, 0.2))
        if (pattern == "slash") return listOf(InkPoint(0.2, 0.25), InkPoint(0.8, 0.25), InkPoint(0.2, 0.65), InkPoint(0.8, 0.65))
        // 33 points from angle 0 to 2π, so the first and last points coincide; the y radius 0.192
        // equals 0.32 × 0.6, so the loop becomes round once normalize scales x by 0.6.
        return (0..32).map { InkPoint(0.5 + sin(it * Math.PI / 16.0) * 0.32, 0.5 - cos(it * Math.PI / 16.0) * 0.192) }
    }

    fun fromCanvas(strokes: List<List<InkPoint>>, aspect: Double): List<List<InkPoint>> {
        if (!aspect.isFinite() || aspect <= 0.0) return emptyList()
        // Squeezes the longer axis about the centre: with aspect 1.2, y 0.9 becomes 0.5 + 0.4 ×
        // 0.5 = 0.7.
        return strokes.map { it.map { p -> if (aspect >= 0.6) p.copy(y = 0.5 + (p.y - 0.5) * 0.6 / aspect) else p.copy(x = 0.5 + (p.x - 0.5) * aspect / 0.6) } }
    }

    private fun normalize(points: List<InkPoint>): List<InkPoint> {
        // x is scaled by 0.6 to account for the canvas aspect before fitting into a unit box
        val xs = points.map { it.x * 0.6 }; val ys = points.map { it.y }
        val x0 = xs.min(); val y0 = ys.min()
        val w = xs.max() - x0; val h = ys.max() - y0
        // s is positive because assess rejects strokes spanning under 0.08; the longer side ends
        // up spanning −0.5..0.5 around the origin.
        val s = maxOf(w, h)
        return points.mapIndexed { i, p -> InkPoint((xs[i] - x0 - w / 2) / s, (p.y - y0 - h / 2) / s) }
    }

    private fun resample(points: List<InkPoint>): Pair<Double, List<InkPoint>> {
        val lengths = mutableListOf(0.0)
        // Cumulative arc length, where lengths[k] is the distance along the path up to points[k].
        points.zipWithNext().forEach { (a, b) -> lengths.add(lengths.last() + hypot(b.x - a.x, b.y - a.y)) }
        val total = lengths.last(); var j = 1
        // 48 targets evenly spaced from 0 to total; j only moves forward, and the 1e-9 floor
        // guards zero-length segments.
        return total to (0..47).map { i ->
            val target = i * total / 47
            while (j < lengths.lastIndex && lengths[j] < target) j++
            val a = points[j - 1]; val b = points[j]
            val t = (target - lengths[j - 1]) / maxOf(1e-9, lengths[j] - lengths[j - 1])
            InkPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        }
    }

    fun assess(pattern: String, strokes: List<List<InkPoint>>): RitualGeometry.Assessment {
        // Requires exactly one stroke of 2–256 finite points inside the unit square; otherwise a
        // default Assessment is returned.
        if (strokes.size != 1 || strokes[0].size !in 2..256 || strokes[0].any { !it.x.isFinite() || !it.y.isFinite() || it.x !in 0.0..1.0 || it.y !in 0.0..1.0 }) return RitualGeometry.Assessment()
        val size = maxOf(strokes[0].maxOf { it.x } - strokes[0].minOf { it.x }, strokes[0].maxOf { it.y } - strokes[0].minOf { it.y })
        if (size < 0.08) return RitualGeometry.Assessment()
        val (userLength, user) = resample(normalize(strokes[0]))
        val (guideLength, guide) = resample(normalize(guide(pattern)))
        var error = Double.POSITIVE_INFINITY
        // Closed sigils may start anywhere on the loop, so every rotation is tried
        listOf(user, user.reversed()).forEach { candidate ->
            val shifts = if (pattern == "sigil") 47 else 1
            for (shift in 0 until shifts) {
                val count = if (pattern == "sigil") 47 else 48
                // Closed sigils compare 47 points modulo 47, because the 48th resampled point
                // repeats the start.
                error = minOf(error, (0 until count).sumOf { i -> val p = candidate[(i + shift) % count]; val g = guide[i]; hypot(g.x - p.x, g.y - p.y) } / count)
            }
        }
        // Penalises overlong paths: with a guide length of 3 and a user length of 5, completion is
        // 4.05 / 5 = 0.81.
        val completion = minOf(1.0, 1.35 * guideLength / userLength)
        val closure = if (pattern == "sigil") minOf(1.0, hypot(user.first().x - user.last().x, user.first().y - user.last().y)) else 0.0
        val width = (strokes[0].maxOf { it.x } - strokes[0].minOf { it.x }) * 0.6
        val height = strokes[0].maxOf { it.y } - strokes[0].minOf { it.y }
        // With width 0.1 and height 0.5 this gives 0.2 / 0.35 ≈ 0.57.
        val proportion = minOf(1.0, minOf(width, height) / maxOf(width, height) / 0.35)
        // With error 0.1, closure 0.05 and the other factors at 1: 100 − 18 − 1 = 81, which grades
        // strong; floor(x + 0.5) rounds halves up.
        val score = floor((100 - error * 180 - closure * 20) * completion * proportion + 0.5).toInt().coerceIn(0, 100)
        return RitualGeometry.Assessment(true, score, if (score >= 80) "strong" else if (score >= 48) "weak" else "failed", maxOf(0.0, 1 - error), completion)
    }
}
