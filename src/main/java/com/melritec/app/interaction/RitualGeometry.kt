/*
 * Turns a talisman pattern name into guide strokes, resamples both the guide and the player's ink
 * into evenly spaced points, and scores how much they overlap within 0.04. assess rejects
 * oversized, out-of-range or too-short input with a default failed Assessment, and score only
 * reads its number. smooth is separate: it fits a curve through raw points.
 */
package com.melritec.app.interaction

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// Scores how closely a player's strokes cover and stay on the guide route of a talisman pattern.
object RitualGeometry {
  private val templates = listOf("sigil", "barrier", "slash")
    .associateWith(TalismanGuides::get)

  /**
   * Unknown pattern names fall back to the sigil template.
   */
  fun template(pattern: String) = templates[pattern] ?: templates.getValue("sigil")
  fun guide(pattern: String) = template(pattern).strokes

  // Resamples each segment at roughly 0.015 spacing; gives up with an empty list past 3200 samples.
  private fun samples(strokes: List<List<InkPoint>>): List<InkPoint> {
    val out = mutableListOf<InkPoint>()
    for (stroke in strokes) for ((a, b) in stroke.zipWithNext()) {
      // A 0.03-long segment gives n = 2, sampling t = 0 and 0.5; the segment's end point b is
      // never emitted itself.
      val n = max(1, ceil(hypot(b.x - a.x, b.y - a.y) / 0.015).toInt())
      repeat(n) { i -> val t = i.toDouble() / n; out += InkPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t) }
      if (out.size > 3_200) return emptyList()
    }
    return out
  }

  fun assess(pattern: String, strokes: List<List<InkPoint>>): Assessment {
    if (strokes.isEmpty() || strokes.size > 64 || strokes.sumOf { it.size } > 4_096) return Assessment()
    if (strokes.any { it.size !in 2..256 }) return Assessment()
    if (strokes.flatten().any { !it.x.isFinite() || !it.y.isFinite() || it.x !in 0.0..1.0 || it.y !in 0.0..1.0 }) return Assessment()
    val length = strokes.sumOf { s -> s.zipWithNext().sumOf { (a, b) -> hypot(a.x - b.x, a.y - b.y) } }
    if (length < 0.04) return Assessment()
    val ink = samples(strokes); val guide = samples(guide(pattern))
    if (ink.isEmpty() || guide.isEmpty()) return Assessment()
    fun near(a: InkPoint, b: InkPoint) = hypot(a.x - b.x, a.y - b.y) < 0.04
    val coverage = guide.count { g -> ink.any { near(g, it) } }.toDouble() / guide.size
    val precision = ink.count { p -> guide.any { near(p, it) } }.toDouble() / ink.size
    // Penalizes ink far longer than the guide: 100 guide and 330 ink samples give extra 0.5.
    val extra = min(1.0, guide.size * 1.65 / ink.size)
    // E.g. coverage 1.0, precision 0.8 and extra 1 give 93, yet the outcome is weak because
    // precision is below 0.85.
    val score = floor((coverage * 0.65 + precision * 0.35) * 100 * extra + 0.5).toInt()
    val outcome = when { score >= 92 && coverage >= 0.93 && precision >= 0.85 -> "strong"; score >= 50 && coverage >= 0.45 && precision >= 0.45 -> "weak"; else -> "failed" }
    return Assessment(true, score, outcome, coverage, precision)
  }
  fun score(pattern: String, strokes: List<List<InkPoint>>) = assess(pattern, strokes).score

  fun smooth(points: List<InkPoint>): List<InkPoint> {
    if (points.size < 3) return points.toList()
    fun value(u: Double, t: Double, a: Double, b: Double, c: Double, d: Double) =
      u * u * u * b + 3 * u * u * t * (b + (c - a) / 6) + 3 * u * t * t * (c - (d - b) / 6) + t * t * t * c
    val out = mutableListOf(points.first())
    for (i in 0 until points.lastIndex) {
      val p0 = points[max(0, i - 1)]; val p1 = points[i]; val p2 = points[i + 1]; val p3 = points[min(points.lastIndex, i + 2)]
      // Each segment is split once per 0.005 of length, into at most 12 pieces.
      val n = ceil(hypot(p2.x - p1.x, p2.y - p1.y) / 0.005).toInt().coerceIn(1, 12)
      // Bezier form of a Catmull-Rom segment; t = 1 lands exactly on p2, so the curve passes
      // through every input point while pressure changes linearly.
      for (j in 1..n) { val t = j / n.toDouble(); val u = 1 - t; out += InkPoint(value(u, t, p0.x, p1.x, p2.x, p3.x), value(u, t, p0.y, p1.y, p2.y, p3.y), p1.pressure + (p2.pressure - p1.pressure) * t) }
    }
    return out
  }

  data class Assessment(val valid: Boolean = false, val score: Int = 0, val outcome: String = "failed", val coverage: Double = 0.0, val precision: Double = 0.0)
}
