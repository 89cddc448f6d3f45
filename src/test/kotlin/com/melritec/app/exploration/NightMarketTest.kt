/*
 * Unit tests for the pure rules behind the night market, with no Android runtime. They cover
 * walking and wall sliding, routes and spoken hints, the event each verb raises per place and
 * flag, cast outcomes and their costs, reward caps, ambience gains and feedback throttling. `at()`
 * builds states standing on a place's coordinates. The last test runs every place, flag set and
 * ending through `act` and `cast`, then checks that the manifest has a line for each event those
 * calls raise.
 */
package com.melritec.app.exploration

import com.google.gson.Gson
import com.melritec.app.interaction.InkPoint
import com.melritec.app.interaction.OneStrokeRitual
import com.melritec.app.models.JourneyAbilitiesData
import com.melritec.app.preferences.ReadingPreferences
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NightMarketTest {
    /**
     * Uses the place's exact x and y with the given flags. Abilities and heading keep their
     * defaults.
     */
    private fun at(id: String, vararg flags: String, ending: String? = null) =
        NightMarket.places.first { it.id == id }.let { MarketState(x = it.x, y = it.y, flags = flags.toSet(), ending = ending) }
    /**
     * Each shape is wrapped in a list because a cast takes a list of strokes. The circle is judged
     * strong, the triangle weak and the line failed; `circle + circle` is two strokes and so
     * invalid.
     */
    private val circle = listOf(OneStrokeRitual.guide("sigil"))
    private val triangle = listOf(listOf(InkPoint(0.5, 0.3), InkPoint(0.8, 0.7), InkPoint(0.2, 0.7), InkPoint(0.5, 0.3)))
    private val line = listOf(listOf(InkPoint(0.2, 0.5), InkPoint(0.8, 0.5)))

    @Test
    fun walkableMoveAndSliding() {
        assertTrue(NightMarket.walkable(9.0, 14.0) && NightMarket.walkable(3.18, 14.0))
        // 3.18 is the western edge at y = 14 and 3.17 is past it. NaN and infinite coordinates are
        // never walkable.
        assertFalse(NightMarket.walkable(3.17, 14.0) || NightMarket.walkable(10.0, 10.0) || NightMarket.walkable(Double.NaN, 14.0) || NightMarket.walkable(9.0, Double.POSITIVE_INFINITY))
        // Arguments are forward input, turn input and frame time. Full forward input for 0.05 s
        // moves 0.13 west from (9, 14), a rate of 2.6 units/s.
        val step = NightMarket.move(MarketState(), 1.0, 0.0, 0.05)
        assertEquals(8.87, step.state.x, 1e-9); assertEquals(14.0, step.state.y, 1e-9); assertEquals(0.13, step.moved, 1e-9); assertFalse(step.blocked)
        // Oversized input and a 10 s frame move only 0.39, not 5 × 10 × 2.6, so both are bounded.
        assertEquals(0.39, NightMarket.move(MarketState(), 5.0, 0.0, 10.0).moved, 1e-9)
        // A negative frame time, or NaN input, returns the state unchanged with no movement and no
        // block.
        assertEquals(MotionResult(MarketState(), 0.0, false), NightMarket.move(MarketState(), 1.0, 1.0, -1.0))
        assertEquals(MotionResult(MarketState(), 0.0, false), NightMarket.move(MarketState(), Double.NaN, 0.0, 0.05))
        // Turn input 1 for 0.1 s turns 11°, a rate of 110°/s, wrapping from 350 to 1. An input of
        // -3 is held to -1, so 5 becomes 354 rather than 332.
        assertEquals(1.0, NightMarket.move(MarketState(heading = 350.0), 0.0, 1.0, 0.1).state.heading, 1e-9)
        assertEquals(354.0, NightMarket.move(MarketState(heading = 5.0), 0.0, -3.0, 0.1).state.heading, 1e-9)
        // Heading 0 moves toward smaller y. From y = 11.3 the 0.39 step is blocked outright, so
        // moved is 0.
        val wall = NightMarket.move(MarketState(x = 12.0, y = 11.3, heading = 0.0), 1.0, 0.0, 0.15)
        assertTrue(wall.blocked); assertEquals(0.0, wall.moved, 1e-9)
        // At heading 315 the same push keeps y at 11.3 and slides west along the wall instead of
        // reporting a block.
        val slide = NightMarket.move(MarketState(x = 12.0, y = 11.3, heading = 315.0), 1.0, 0.0, 0.15)
        assertFalse(slide.blocked); assertEquals(11.3, slide.state.y, 1e-9); assertTrue(slide.state.x < 11.8)
        // A tiny push from y = 11.18 stays in open space, so it is not a block.
        assertFalse(NightMarket.move(MarketState(x = 12.0, y = 11.18, heading = 0.0), 0.001, 0.0, 0.15).blocked)
    }

    @Test
    fun routeAndHints() {
        val inn = NightMarket.places.first { it.id == "inn" }
        val route = NightMarket.route(MarketState(), inn)
        assertEquals(9.0 to 14.0, route.first())
        assertTrue(hypot(route.last().first - inn.x, route.last().second - inn.y) <= 0.5)
        // 13 grid points from the start (9, 14), each one unit from the last, all walkable, ending
        // within 0.5 of the inn.
        assertEquals(13, route.size)
        assertTrue(route.zipWithNext().all { (a, b) -> abs(a.first - b.first) + abs(a.second - b.second) == 1.0 } && route.all { NightMarket.walkable(it.first, it.second) })
        assertEquals("客栈到了。", NightMarket.routeHint(at("inn"), inn))
        assertTrue(NightMarket.routeHint(MarketState(), inn).endsWith("，去客栈。"))
        val (stage, tower, river) = listOf("stage", "tower", "river").map { id -> NightMarket.places.first { it.id == id } }
        // Hints are relative to heading. From the default west-facing start the stage is ahead and
        // near, while the tower is behind and far.
        assertEquals("戏台在前方，几步远。", NightMarket.landmarkHint(MarketState(), stage))
        assertEquals("钟楼在身后，还有一段路。", NightMarket.landmarkHint(MarketState(), tower))
        assertEquals("左边", NightMarket.direction(MarketState(), river))
        // The river lies toward larger y: facing west it is on the left, facing east (90°) it is
        // on the right.
        assertEquals("右边", NightMarket.direction(MarketState(heading = 90.0), river))
    }

    @Test
    fun actPerPlaceAndFlag() {
        // Each triple is (state, verb, expected event). Flags change the outcome, for example the
        // inn talk after `trace` or `name`. An ending changes it too. At the stage, an unlisted
        // verb such as `dance` gets the inspect event.
        val cases = listOf(
            Triple(MarketState(), "inspect", "too_far"), Triple(at("stage", ending = "home"), "talk", "after_stage"),
            Triple(at("inn"), "cast", "cast_elsewhere"), Triple(at("tower", "paper"), "cast", "need_material"),
            Triple(at("tower", "loose"), "use", "ending_quiet"), Triple(at("tower", "rope", "mechanism"), "use", "ending_quiet"),
            Triple(at("tower", "rope"), "use", "use_hint"), Triple(at("inn"), "use", "use_hint"),
            Triple(at("inn"), "talk", "inn_talk"), Triple(at("inn", "trace"), "talk", "inn_trace"), Triple(at("inn", "name"), "talk", "inn_repeat"),
            Triple(at("shop"), "talk", "shop_talk"), Triple(at("shop", "ink"), "talk", "shop_repeat"),
            Triple(at("stage"), "talk", "stage_talk"), Triple(at("stage", "testimony"), "talk", "stage_repeat"),
            Triple(at("tower", "testimony", "name", "failed"), "talk", "ending_home"), Triple(at("tower", "failed"), "talk", "tower_help"),
            Triple(at("tower", "testimony"), "talk", "tower_talk"), Triple(at("river"), "talk", "river_talk"),
            Triple(at("inn"), "inspect", "inn_inspect"), Triple(at("shop"), "inspect", "shop_inspect"),
            Triple(at("river"), "inspect", "river_inspect"), Triple(at("river", "rope"), "inspect", "river_repeat"),
            Triple(at("stage"), "dance", "stage_inspect"), Triple(at("stage", "paper"), "inspect", "stage_inspect_repeat"),
            Triple(at("tower"), "inspect", "tower_inspect"), Triple(at("tower", "mechanism"), "inspect", "tower_repeat")
        )
        // The message names the verb and state, so a failing case can be identified.
        cases.forEach { (s, verb, event) -> assertEquals("$verb $s", event, NightMarket.act(s, verb).event) }
        // The first talk or inspect at each place grants these flags, and `lastEvent` records the
        // event just raised.
        val gains = mapOf("inn" to ("talk" to setOf("name")), "shop" to ("talk" to setOf("ink")), "stage" to ("talk" to setOf("testimony")),
            "river" to ("inspect" to setOf("trace", "rope")), "tower" to ("inspect" to setOf("mechanism")))
        gains.forEach { (id, v) -> val r = NightMarket.act(at(id), v.first).state; assertEquals(v.second, r.flags); assertEquals(r.lastEvent, NightMarket.act(at(id), v.first).event) }
        // Talking at the tower after a failed cast adds `mechanism` and keeps `failed`.
        assertEquals(setOf("mechanism", "failed"), NightMarket.act(at("tower", "failed"), "talk").state.flags)
        assertEquals("home", NightMarket.act(at("tower", "testimony", "name"), "talk").state.ending)
        val ready = NightMarket.act(at("tower", "paper", "ink"), "cast")
        // A cast that is ready only sets the `ritual` signal; the state itself is unchanged until
        // the stroke is judged.
        assertTrue(ready.ritual); assertEquals("cast_ready", ready.event); assertEquals(at("tower", "paper", "ink"), ready.state)
        val tired = MarketState(abilities = JourneyAbilitiesData(mana = 1, stamina = 2))
        val rested = NightMarket.act(tired, "rest")
        // Rest refills mana to 24 and stamina to 30 from 1 and 2. After any ending it raises
        // `rest_after` instead.
        assertEquals("rest", rested.event); assertEquals(24, rested.state.abilities.mana); assertEquals(30, rested.state.abilities.stamina)
        assertEquals("rest_after", NightMarket.act(tired.copy(ending = "quiet"), "rest").event)
    }

    @Test
    fun castOutcomesAndCosts() {
        val tower = at("tower", "paper", "ink")
        val strong = NightMarket.cast(tower, circle)
        assertEquals("ending_sealed", strong.event); assertEquals("sealed", strong.state.ending)
        // From the default abilities, a strong seal costs 8 mana and 5 stamina (16 and 25 remain)
        // and leaves experience 18 and focus 12.
        strong.state.abilities.run { assertEquals(listOf(16, 25, 18, 12), listOf(mana, stamina, experience, focus)) }
        val again = NightMarket.cast(strong.state.copy(ending = null), circle).state.abilities
        // A second strong cast still costs mana and stamina (8 and 20 remain), but experience and
        // focus stay at 18 and 12, so the reward is paid once.
        assertEquals(listOf(8, 20, 18, 12), listOf(again.mana, again.stamina, again.experience, again.focus))
        val weak = NightMarket.cast(tower, triangle)
        assertEquals("cast_weak", weak.event); assertTrue("loose" in weak.state.flags); assertEquals(12, weak.state.abilities.experience)
        val failed = NightMarket.cast(tower, line)
        assertEquals("cast_failed", failed.event); assertTrue("failed" in failed.state.flags)
        // A failed cast still gains a little: experience 2, focus 11.
        failed.state.abilities.run { assertEquals(listOf(2, 11), listOf(experience, focus)) }
        val low = tower.copy(abilities = JourneyAbilitiesData(mana = 5))
        // Mana 5 or stamina 4 is below the 8 and 5 a cast costs, so power is limited.
        assertTrue(NightMarket.powerLimited(low)); assertTrue(NightMarket.powerLimited(tower.copy(abilities = JourneyAbilitiesData(stamina = 4))))
        val limited = NightMarket.cast(low, circle)
        // A limited cast is capped at weak, and mana stops at 0 instead of going negative.
        assertEquals("cast_weak", limited.event); assertEquals(0, limited.state.abilities.mana)
        // An assisted strong cast earns only what a failed hand-drawn one does in experience, with
        // less focus.
        NightMarket.cast(tower, circle, assisted = true).state.abilities.run { assertEquals(listOf(2, 10), listOf(experience, focus)) }
        val focused = tower.copy(abilities = JourneyAbilitiesData(focus = 100, mana = 3))
        // Focus 100 lifts the limit even with mana 3, and mana still floors at 0.
        assertFalse(NightMarket.powerLimited(focused)); assertEquals(0, NightMarket.cast(focused, circle).state.abilities.mana)
        // More than one stroke returns the state unchanged with `cast_invalid`. At the inn the
        // location check gives `cast_elsewhere`.
        assertEquals(MarketResult(tower, "cast_invalid"), NightMarket.cast(tower, circle + circle))
        assertEquals(MarketResult(at("inn"), "cast_elsewhere"), NightMarket.cast(at("inn"), circle))
    }

    @Test
    fun rewardCapsAndOnce() {
        // The shop talk reward of 2 experience reaches level 20 from 379/380.
        val top = at("shop").copy(abilities = JourneyAbilitiesData(level = 19, experience = 379, nextLevelExperience = 380, mana = 90, maxMana = 96, stamina = 80, maxStamina = 84, focus = 100, charm = 100))
        NightMarket.act(top, "talk").state.abilities.run {
            // At level 20, experience is held at 380. Max mana rises from 96 to the 100 cap and
            // max stamina from 84 to 87; mana goes 90 to 94 and stamina 80 to 83. Focus and charm
            // stay at 100, and `lastGain` records 2.
            assertEquals(listOf(20, 380, 380, 100, 100, 87, 87, 100, 100, 2), listOf(level, experience, nextLevelExperience, maxMana, mana + 6, maxStamina, stamina + 4, focus, charm, lastGain))
        }
        NightMarket.act(at("shop").copy(abilities = JourneyAbilitiesData(level = 3, experience = 43, nextLevelExperience = 60, mana = 32, maxMana = 32, stamina = 36, maxStamina = 36)), "talk").state.abilities.run {
            // At level 3, 43 + 2 = 45 stays below 60, so the level and maxima don't change.
            assertEquals(listOf(3, 45, 60, 32, 36), listOf(level, experience, nextLevelExperience, maxMana, maxStamina))
        }
        // An event already in `rewarded` gives no abilities, but its flags and `lastEvent` still
        // apply.
        val paid = at("shop").copy(rewarded = setOf("shop_talk"))
        val r = NightMarket.act(paid, "talk").state
        assertEquals(paid.abilities, r.abilities); assertEquals(setOf("ink"), r.flags); assertEquals("shop_talk", r.lastEvent)
    }

    @Test
    fun acousticsGains() {
        val river = MarketState(x = 12.0, y = 20.5, heading = 180.0)
        fun g(s: MarketState = river, p: ReadingPreferences = ReadingPreferences(), speech: Boolean = false, beacon: String? = null) = MarketAcoustics.gains(FieldSnapshot(s, p, speech, beacon))
        val front = g()
        // The river is 0.5 away at base 0.075 with a 0.25 distance factor: 0.075 / 1.125.
        val gain = 0.075 / (1 + 0.5 * 0.25)
        // Straight ahead, the river pair (slots 8 and 9) is split evenly at √0.5 each, so total
        // power stays at `gain`²; slots 0 to 7 are silent.
        assertEquals(sqrt(0.5) * gain, front[8], 1e-9); assertEquals(front[8], front[9], 1e-12)
        assertTrue((0..7).all { front[it] == 0.0 })
        assertTrue(g(p = ReadingPreferences(ambience = false)).all { it == 0.0 })
        // Facing west, the river is on the left, so all of its gain goes to slot 8.
        assertEquals(gain, g(river.copy(heading = 270.0))[8], 1e-9); assertEquals(0.0, g(river.copy(heading = 270.0))[9], 1e-9)
        // With spatial audio off, the source is centred again whatever the heading.
        assertEquals(front[8], g(river.copy(heading = 270.0), ReadingPreferences(spatialAudio = false))[9], 1e-9)
        // Behind the listener the gain is scaled by 0.65; while speech plays, by 0.12.
        assertEquals(front[8] * 0.65, g(river.copy(heading = 0.0))[8], 1e-9)
        assertEquals(front[8] * 0.12, g(speech = true)[8], 1e-9)
        val shop = g(MarketState(), beacon = "shop")
        // A shop beacon from the start is hypot(9, 8.5) away, behind the listener, and further
        // scaled by 0.45. The pair's magnitude carries the gain.
        assertEquals(0.12 / (1 + hypot(9.0, 8.5) * 0.25) * 0.65 * 0.45, hypot(shop[4], shop[5]), 1e-9)
        assertTrue(g(beacon = "tower")[6] > 0.0)
        // The tower beacon is silent once an ending is reached.
        assertTrue(g(river.copy(ending = "home"), beacon = "tower")[6] == 0.0)
        assertEquals(0.0, g(MarketState())[4], 0.0)
    }

    @Test
    fun feedbackLimits() {
        val f = MarketFeedback()
        // `contact(false)` never reports. Repeat contacts need 3000 ms between them.
        assertFalse(f.contact(false, 0)); assertTrue(f.contact(true, 0)); assertFalse(f.contact(true, 2999)); assertTrue(f.contact(true, 3000))
        // Navigation cues need 6000 ms between them, whatever the key: "b" at 6000 passes but at
        // 6001 is refused. `resetNavigation` lifts this at once.
        assertTrue(f.navigation("a", 0)); assertFalse(f.navigation("a", 5999)); assertTrue(f.navigation("b", 6000)); assertFalse(f.navigation("b", 6001))
        f.resetNavigation(); assertTrue(f.navigation("b", 6002))
        val w = MarketState()
        // The same key is allowed again after 1500 ms when the last argument is false, and after
        // 6000 ms (1500 to 7500) when it is true.
        assertTrue(f.allow("k", w, 0, false)); assertFalse(f.allow("k", w, 1499, false)); assertTrue(f.allow("k", w, 1500, false))
        assertFalse(f.allow("k", w, 7499, true)); assertTrue(f.allow("k", w, 7500, true))
        // A changed position lets the same key through early, as does a new key. `reset()` clears
        // this and the contact limit together.
        assertTrue(f.allow("k", w.copy(x = 8.0), 7501, true)); assertTrue(f.allow("j", w.copy(x = 8.0), 7502, true))
        f.reset(); assertTrue(f.allow("j", w.copy(x = 8.0), 7503, true)); assertTrue(f.contact(true, 7504))
    }

    @Test
    fun everyRaisedEventHasALineAndNoRecording() {
        // Reads the manifest from the source tree, relative to the module directory the tests run
        // in.
        val manifest = Gson().fromJson(File("src/main/assets/nightmarket/manifest.json").readText(), MarketManifest::class.java)
        val flagSets = listOf(emptySet(), NightMarket.knownFlags, setOf("trace"), setOf("failed"), setOf("paper", "ink"))
        val raised = mutableSetOf("arrival", "controls", "unknown", "wall", "outside", "water_edge", "cast_ready")
        // Every place is tried with five flag sets, with and without an ending, across all verbs
        // and all four stroke sets, so every event `act` and `cast` can produce is collected.
        NightMarket.places.forEach { p -> raised += "arrive_${p.id}"; flagSets.forEach { f -> listOf(null, "home").forEach { e ->
            val s = at(p.id).copy(flags = f, ending = e)
            listOf("inspect", "talk", "use", "cast", "rest").forEach { raised += NightMarket.act(s, it).event }
            listOf(circle, triangle, line, circle + circle).forEach { raised += NightMarket.cast(s, it).event }
        } } }
        raised += NightMarket.act(MarketState(), "use").event
        // A floor on the number of distinct events, so a run that raised too few would fail.
        assertTrue(raised.size > 45)
        // Each raised event must have a first line with visible text.
        raised.forEach { assertTrue(it, manifest.events[it]?.lines?.firstOrNull()?.text?.isNotBlank() == true) }
        assertTrue(manifest.audio.isEmpty())
    }
}
