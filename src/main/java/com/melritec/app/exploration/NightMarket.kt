/*
 * Runs a small night-market exploration game as pure functions over an immutable MarketState,
 * returning a changed copy instead of mutating. Movement updates position and heading inside the
 * walkable rectangles. Being near a place lets discover record it and lets act's verbs set story
 * flags and grant one-time rewards. Flags gathered by talking and inspecting unlock the endings. A
 * cast must pass act's "cast" checks before the drawn ink is assessed, and a weak or failed cast
 * sets flags that open other endings.
 */
package com.melritec.app.exploration

import com.melritec.app.interaction.InkPoint
import com.melritec.app.interaction.OneStrokeRitual
import com.melritec.app.models.JourneyAbilitiesData
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object NightMarket {
    /**
     * Each place has an id, a display name and x, y coordinates in the same units as roads; act
     * and discover branch on the id.
     */
    val places = listOf(
        Place("stage", "戏台", 5.5, 13.0, "锣鼓"),
        Place("inn", "客栈", 6.0, 5.5, "杯盏"),
        Place("shop", "香铺", 18.0, 5.5, "风铃"),
        Place("tower", "钟楼", 18.0, 13.0, "铜钟"),
        Place("river", "河埠", 12.0, 21.0, "流水", "wood")
    )

    // Walkable rectangles as left, top, right, bottom; a 0.18 margin is kept inside each edge.
    val roads = listOf(
        doubleArrayOf(3.0, 11.0, 21.0, 16.0),
        doubleArrayOf(3.0, 3.0, 9.0, 22.0),
        doubleArrayOf(15.0, 3.0, 21.0, 22.0),
        doubleArrayOf(3.0, 3.0, 21.0, 8.0),
        doubleArrayOf(6.0, 19.0, 18.0, 24.0)
    )

    /**
     * Holds the same strings that act and cast add to MarketState.flags.
     */
    val knownFlags = setOf("paper", "ink", "name", "testimony", "trace", "rope", "mechanism", "loose", "failed")

    fun walkable(x: Double, y: Double): Boolean {
        if (!x.isFinite() || !y.isFinite()) return false
        // Because of the margin, x = 3.1 lies outside every rectangle starting at 3.0, since 3.0 +
        // 0.18 = 3.18.
        return roads.any { it[0] + 0.18 <= x && x <= it[2] - 0.18 && it[1] + 0.18 <= y && y <= it[3] - 0.18 }
    }

    /**
     * Places is a fixed non-empty list, so minBy always has a value.
     */
    fun nearest(s: MarketState): Place = places.minBy { distance(s, it) }
    fun distance(s: MarketState, p: Place): Double = hypot(s.x - p.x, s.y - p.y)
    fun nearby(s: MarketState): Place? = nearest(s).takeIf { distance(s, it) <= 2.5 }

    fun relativeBearing(s: MarketState, p: Place): Double {
        // The arguments (dx, -dy) give a bearing measured clockwise from the negative-y direction,
        // so y grows downward as on a screen.
        val geographic = Math.toDegrees(atan2(p.x - s.x, s.y - p.y))
        // The offset of 540 keeps the remainder positive before shifting into [-180, 180); for
        // example, geographic -170 with heading 20 gives -190, then 350, then 170.
        return ((((geographic - s.heading) % 360.0) + 540.0) % 360.0) - 180.0
    }

    fun direction(s: MarketState, p: Place): String {
        val b = relativeBearing(s, p)
        // Positive bearings are clockwise, so they map to the right-hand labels; for example, b =
        // 100 gives 右边.
        return when {
            abs(b) < 25 -> "前方"
            abs(b) > 155 -> "身后"
            b > 115 -> "右后方"
            b > 65 -> "右边"
            b > 0 -> "右前方"
            b < -115 -> "左后方"
            b < -65 -> "左边"
            else -> "左前方"
        }
    }

    fun landmarkHint(s: MarketState, p: Place): String =
        "${p.name}在${direction(s, p)}，${if (distance(s, p) < 2.5) "就在手边" else if (distance(s, p) < 7) "几步远" else "还有一段路"}。"

    /** Breadth-first search over the walkable integer grid cells, from the cell nearest the player to the cell nearest the place. */
    fun route(s: MarketState, p: Place): List<Pair<Double, Double>> {
        // Candidate cells are integer points tested with walkable, so points on a rectangle's edge
        // are left out because of the 0.18 margin.
        val cells = (3..21).flatMap { x -> (3..24).map { y -> x to y } }.filter { walkable(it.first.toDouble(), it.second.toDouble()) }.toSet()
        // Start and goal snap to the nearest walkable cell, so the route begins and ends at grid
        // points rather than the exact positions.
        val start = cells.minBy { hypot(it.first - s.x.toDouble(), it.second - s.y.toDouble()) }
        val goal = cells.minBy { hypot(it.first - p.x.toDouble(), it.second - p.y.toDouble()) }
        val queue = ArrayDeque(listOf(start))
        // Previous is both the visited set and the back-link table; the start maps to null so the
        // path walk-back stops there.
        val previous = mutableMapOf<Pair<Int, Int>, Pair<Int, Int>?>(start to null)
        while (queue.isNotEmpty()) {
            val cell = queue.removeFirst()
            if (cell == goal) break
            listOf(cell.first + 1 to cell.second, cell.first - 1 to cell.second, cell.first to cell.second + 1, cell.first to cell.second - 1).forEach { next ->
                if (next in cells && next !in previous) { previous[next] = cell; queue += next }
            }
        }
        // If the goal was never reached, there is no path, and callers get an empty list.
        if (goal !in previous) return emptyList()
        val reversed = mutableListOf<Pair<Double, Double>>()
        var cell: Pair<Int, Int>? = goal
        // Follows the back-links from the goal to the start, so the list is built in reverse.
        while (cell != null) { reversed += cell.first.toDouble() to cell.second.toDouble(); cell = previous[cell] }
        return reversed.reversed()
    }

    fun routeHint(s: MarketState, p: Place): String {
        if (distance(s, p) <= 2.5) return "${p.name}到了。"
        // Skips route points within 2.0 of the player so the hint points somewhere ahead. It falls
        // back to the straight-line landmark hint when the route is empty or every point is close.
        val next = route(s, p).firstOrNull { hypot(it.first - s.x, it.second - s.y) > 2.0 } ?: return landmarkHint(s, p)
        val waypoint = p.copy(x = next.first, y = next.second)
        return "${direction(s, waypoint)}，去${p.name}。"
    }

    fun move(s: MarketState, forward: Double, turn: Double, seconds: Double): MotionResult {
        if (!forward.isFinite() || !turn.isFinite() || !seconds.isFinite()) return MotionResult(s, 0.0, false)
        // Capping the step at 0.15 s limits one call to 0.39 units at full speed (1 × 2.6 × 0.15),
        // so a long frame cannot skip across a wall.
        val dt = seconds.coerceIn(0.0, 0.15)
        val heading = ((s.heading + turn.coerceIn(-1.0, 1.0) * 110.0 * dt) % 360.0 + 360.0) % 360.0
        val distance = forward.coerceIn(-1.0, 1.0) * 2.6 * dt
        val yaw = Math.toRadians(heading)
        val dx = sin(yaw) * distance
        // At heading 0 the player moves toward smaller y, which matches the bearing convention in
        // relativeBearing.
        val dy = -cos(yaw) * distance
        var x = s.x
        var y = s.y
        // Testing x and y separately lets the player slide along a wall when only one axis is
        // blocked.
        if (walkable(x + dx, y)) x += dx
        if (walkable(x, y + dy)) y += dy
        val moved = hypot(x - s.x, y - s.y)
        // Blocked means less than a quarter of the intended distance was covered; near-zero input
        // never counts as blocked.
        val blocked = abs(distance) > 0.001 && moved < abs(distance) * 0.25
        return MotionResult(s.copy(x = x, y = y, heading = heading), moved, blocked)
    }

    fun discover(s: MarketState): Pair<MarketState, String?> {
        val p = nearby(s) ?: return s to null
        // Each place yields its "arrive_" event only once, because the id stays in discovered.
        if (p.id in s.discovered) return s to null
        return s.copy(discovered = s.discovered + p.id) to "arrive_${p.id}"
    }

    private fun reward(s: MarketState, key: String, xp: Int = 2, charm: Int = 0, focus: Int = 0): MarketState {
        // Rewards are keyed, so a key that was already paid returns the state unchanged.
        if (key in s.rewarded) return s
        val a = s.abilities
        val nextXp = (a.experience + xp).coerceAtMost(380)
        // The level is 1 plus experience / 20, so 38 + 2 = 40 xp gives level 3, maxMana 32 and
        // maxStamina 36.
        val nextLevel = (1 + nextXp / 20).coerceAtMost(20)
        val maxMana = 24 + (nextLevel - 1) * 4
        val maxStamina = 30 + (nextLevel - 1) * 3
        return s.copy(
            rewarded = s.rewarded + key,
            abilities = a.copy(
                level = nextLevel,
                experience = nextXp,
                nextLevelExperience = if (nextLevel >= 20) 380 else nextLevel * 20,
                maxMana = maxMana,
                mana = (a.mana + maxMana - a.maxMana).coerceAtMost(maxMana),
                maxStamina = maxStamina,
                stamina = (a.stamina + maxStamina - a.maxStamina).coerceAtMost(maxStamina),
                focus = (a.focus + focus).coerceAtMost(100),
                charm = (a.charm + charm).coerceAtMost(100),
                lastGain = xp
            )
        )
    }

    private fun result(s: MarketState, event: String, flags: Set<String> = emptySet(), xp: Int = 2, charm: Int = 0): MarketResult =
        MarketResult(reward(s.copy(flags = s.flags + flags), event, xp, charm, 0).copy(lastEvent = event), event)

    fun powerLimited(s: MarketState): Boolean {
        val a = s.abilities
        // The mana threshold falls as focus rises: focus 0 needs 8, focus 100 needs 3.
        return a.mana < max(3, 8 - a.focus / 20) || a.stamina < 5
    }

    fun act(s: MarketState, verb: String): MarketResult {
        val p = nearby(s)
        // Resting works anywhere, even after an ending, and refills mana and stamina after the
        // zero-xp reward.
        if (verb == "rest") {
            val rested = result(s, if (s.ending != null) "rest_after" else "rest", xp = 0)
            return rested.copy(state = rested.state.copy(abilities = rested.state.abilities.copy(mana = rested.state.abilities.maxMana, stamina = rested.state.abilities.maxStamina)))
        }
        if (p == null) return MarketResult(s, "too_far")
        // After an ending, every verb except rest only reports an "after_" event.
        if (s.ending != null) return MarketResult(s, "after_${p.id}")
        val f = s.flags
        if (verb == "cast") {
            if (p.id != "tower") return MarketResult(s, "cast_elsewhere")
            if (!f.containsAll(setOf("paper", "ink"))) return MarketResult(s, "need_material")
            // This only confirms a cast is possible; cast then assesses the ink and applies costs.
            return MarketResult(s, "cast_ready", ritual = true)
        }
        if (verb == "use") {
            // Either a weak cast (loose) or both rope and mechanism lets the tower be used for the
            // quiet ending.
            if (p.id == "tower" && ("loose" in f || f.containsAll(setOf("rope", "mechanism")))) return result(s.copy(ending = "quiet"), "ending_quiet", xp = 12)
            return MarketResult(s, "use_hint")
        }
        if (verb == "talk") {
            return when (p.id) {
                "inn" -> if ("name" in f) MarketResult(s, "inn_repeat") else result(s, if ("trace" in f) "inn_trace" else "inn_talk", setOf("name"), charm = 1)
                "shop" -> if ("ink" in f) MarketResult(s, "shop_repeat") else result(s, "shop_talk", setOf("ink"), charm = 1)
                "stage" -> if ("testimony" in f) MarketResult(s, "stage_repeat") else result(s, "stage_talk", setOf("testimony"), charm = 1)
                "tower" -> if (f.containsAll(setOf("testimony", "name"))) result(s.copy(ending = "home"), "ending_home", xp = 12, charm = 2) else if ("failed" in f) result(s, "tower_help", setOf("mechanism"), charm = 1) else MarketResult(s, "tower_talk")
                else -> MarketResult(s, "river_talk")
            }
        }
        // Any verb not handled above is treated as inspecting the nearby place.
        return when (p.id) {
            "inn" -> MarketResult(s, "inn_inspect")
            "shop" -> MarketResult(s, "shop_inspect")
            "river" -> if ("rope" in f) MarketResult(s, "river_repeat") else result(s, "river_inspect", setOf("trace", "rope"))
            "stage" -> if ("paper" in f) MarketResult(s, "stage_inspect_repeat") else result(s, "stage_inspect", setOf("paper"))
            else -> if ("mechanism" in f) MarketResult(s, "tower_repeat") else result(s, "tower_inspect", setOf("mechanism"))
        }
    }

    fun cast(s: MarketState, ink: List<List<InkPoint>>, assisted: Boolean = false): MarketResult {
        // Reuses act's checks, so a cast away from the tower or without paper and ink returns
        // act's own event.
        if (!act(s, "cast").ritual) return act(s, "cast")
        val assessment = OneStrokeRitual.assess("sigil", ink)
        if (!assessment.valid) return MarketResult(s, "cast_invalid")
        val outcome = if (powerLimited(s) && assessment.outcome == "strong") "weak" else assessment.outcome
        // The mana cost uses focus from before this cast's focus gain.
        val manaCost = max(3, 8 - s.abilities.focus / 20)
        // For example, score 80 gives 14.4, which rounds to 14 xp. Because the reward key is
        // "cast", only the first cast pays xp and focus, while later casts still cost mana and
        // stamina.
        val charged = reward(s, "cast", xp = if (assisted || outcome == "failed") 2 else max(4, (assessment.score * 0.18).roundToInt()), focus = if (assisted) 0 else if (outcome == "failed") 1 else 2)
        val next = charged.copy(abilities = charged.abilities.copy(mana = (charged.abilities.mana - manaCost).coerceAtLeast(0), stamina = (charged.abilities.stamina - 5).coerceAtLeast(0)))
        return when (outcome) {
            "strong" -> MarketResult(next.copy(ending = "sealed", lastEvent = "ending_sealed"), "ending_sealed")
            "weak" -> MarketResult(next.copy(flags = next.flags + "loose", lastEvent = "cast_weak"), "cast_weak")
            else -> MarketResult(next.copy(flags = next.flags + "failed", lastEvent = "cast_failed"), "cast_failed")
        }
    }

    fun objective(s: MarketState): String = if (s.ending != null) "钟声已停 · 仍可继续探索" else "查清夜半钟声，让河上的灯回家"
    /**
     * Items appear in this fixed order; the flags trace, loose and failed have no item.
     */
    fun inventory(s: MarketState): List<String> = listOf("paper" to "黄符纸", "ink" to "朱砂", "rope" to "旧船绳", "name" to "摆渡人的名字", "testimony" to "守戏人的证词", "mechanism" to "铜钟机关").filter { it.first in s.flags }.map { it.second }
}
