/*
 * Runs a voice-and-touch exploration game on a coroutine that ticks the world every 50 ms. Each
 * tick moves the player by the stored forward and turn inputs, then passes discoveries, wall
 * contacts and route hints to speech, haptics and a spatial sound field. All state sits in one
 * MutableStateFlow of MarketUi; its world part is saved as JSON in shared preferences and checked
 * on load. Input arrives as joystick values through control, verbs through act, free text through
 * command, and ink strokes through cast while the ritual overlay is open. The paused and ritual
 * fields of that state block movement and actions.
 */
package com.melritec.app.exploration

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.audio.synthesizer.FootstepSynthesizer
import com.melritec.app.interaction.HapticHelper
import com.melritec.app.interaction.InkPoint
import com.melritec.app.models.SpellcastingOpportunityData
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.min

class MarketViewModel(app: Application) : AndroidViewModel(app) {

    private val saves: SharedPreferences = app.getSharedPreferences("nightmarket_v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Set the first time the screen comes to the foreground with no pending voice, so the opening
     * event is spoken only once.
     */
    private var entered = false
    /**
     * Set only in onCleared; after that, tick, resume and voiceResult do nothing, and updateField
     * sends null.
     */
    private var closed = false
    private var prefs: ReadingPreferences = AppPreferences.read(app)
    private val speech = MarketSpeech(app)
    private val feedback = MarketFeedback()
    private val field = MarketSoundField()
    private val footsteps = FootstepSynthesizer()

    /**
     * Built by load() during construction, so saves and gson, declared above, must already be
     * initialised.
     */
    private val mutable = MutableStateFlow(MarketUi(load()))
    val ui: StateFlow<MarketUi> = mutable.asStateFlow()

    /**
     * Inputs are kept in -1..1 and set to zero whenever the game is paused or a ritual is open.
     */
    private var forward = 0.0
    private var turn = 0.0
    /**
     * Distance walked since the last footstep sound; it goes back to zero after passing 0.85.
     */
    private var travelled = 0.0
    /**
     * elapsedRealtime in ms of the last save made while moving.
     */
    private var lastSaved = 0L
    private var pendingVoice: String? = null
    private var foreground = false

    init {
        HapticHelper.init(app)
        UISoundBank.init(app)
        speech.speed = prefs.speechSpeed
        // Sets the shown text from the stored last event before the loop starts.
        mutable.value = mutable.value.copy(text = speech.text(mutable.value.world.lastEvent))
        // Game loop: advances the world every 50 ms while the view model is alive.
        viewModelScope.launch {
            while (isActive) {
                delay(50)
                tick()
            }
        }
    }

    // Restores the saved state; anything out of range is rejected and backed up, starting fresh instead.
    private fun load(): MarketState {
        val raw = saves.getString("state", null) ?: return MarketState()
        return try {
            val loaded = gson.fromJson(raw, MarketState::class.java)
            require(loaded.revision == 1 && loaded.heading.isFinite())
            require(loaded.flags.size <= 64 && loaded.discovered.size <= 5 && loaded.rewarded.size <= 64)
            require(loaded.flags.all { it in NightMarket.knownFlags })
            require(loaded.discovered.all { id -> NightMarket.places.any { it.id == id } })
            require(loaded.ending == null || loaded.ending in setOf("home", "quiet", "sealed"))
            // Example: experience 57 gives level min(20, 57/20+1) = 3, mana cap 2*4+24 = 32,
            // stamina cap 2*3+30 = 36 and a next threshold of 60. Experience 380 gives level 20.
            val xp = loaded.abilities.experience.coerceIn(0, 380)
            val level = min(20, xp / 20 + 1)
            val mana = (level - 1) * 4 + 24
            val stamina = (level - 1) * 3 + 30
            loaded.let {
                // A saved position that is not walkable is moved to 9, 14.
                if (NightMarket.walkable(it.x, it.y)) it else it.copy(x = 9.0, y = 14.0)
            }.copy(
                heading = ((loaded.heading % 360) + 360) % 360,
                abilities = loaded.abilities.copy(
                    level = level,
                    experience = xp,
                    nextLevelExperience = if (level >= 20) 380 else level * 20,
                    mana = loaded.abilities.mana.coerceIn(0, mana), maxMana = mana,
                    stamina = loaded.abilities.stamina.coerceIn(0, stamina), maxStamina = stamina,
                    focus = loaded.abilities.focus.coerceIn(0, 100), charm = loaded.abilities.charm.coerceIn(0, 100)
                )
            )
        } catch (e: Exception) {
            // The rejected JSON is copied to a separate key; "state" stays as it was until the
            // next save overwrites it.
            saves.edit().putString("invalid_backup", raw).apply()
            MarketState()
        }
    }
    private fun save() { saves.edit().putString("state", gson.toJson(mutable.value.world)).apply() }
    fun configure(p: ReadingPreferences) { prefs = p; speech.speed = p.speechSpeed; footsteps.spatialEnabled = p.spatialAudio; updateField() }
    /**
     * A pending voice result comes first, then the one-time arrival event; going to the background
     * always pauses.
     */
    fun foreground(value: Boolean) {
        foreground = value
        if (!value) pause()
        else if (pendingVoice != null) {
            // resume runs before command because command returns at once while paused.
            val voice = pendingVoice!!; pendingVoice = null; resume(); command(voice)
        } else if (!entered) {
            entered = true; resume(); event(mutable.value.world.lastEvent, force = true)
        }
    }
    fun voiceResult(text: String) {
        if (closed) return
        // Voice text that arrives in the background waits in pendingVoice until foreground(true).
        if (foreground) { resume(); command(text) } else pendingVoice = text
    }
    /**
     * Calling control(0, 0) clears any input left over from before the pause.
     */
    fun resume() { if (foreground && !closed) { mutable.value = mutable.value.copy(paused = false); control(0.0, 0.0); updateField() } }
    fun pause() {
        // Setting ritual to null also closes any open casting overlay before audio is stopped and
        // the world is saved.
        control(0.0, 0.0); mutable.value = mutable.value.copy(paused = true, ritual = null)
        speech.stop(); field.update(null); footsteps.stop(); HapticHelper.cancel(); UISoundBank.stop(); save()
    }
    fun leave() = pause()
    fun control(f: Double, t: Double) {
        if (mutable.value.paused || mutable.value.ritual != null) { forward = 0.0; turn = 0.0; return }
        forward = if (f.isFinite()) f.coerceIn(-1.0, 1.0) else 0.0; turn = if (t.isFinite()) t.coerceIn(-1.0, 1.0) else 0.0
    }
    private fun updateField() {
        val s = mutable.value
        // Sending null silences the sound field while paused, during a ritual or after closing.
        field.update(if (!s.paused && s.ritual == null && !closed) FieldSnapshot(s.world, prefs, speech.speaking, s.beacon) else null)
    }
    private fun tick() {
        if (closed || mutable.value.paused || mutable.value.ritual != null) return
        val now = SystemClock.elapsedRealtime()
        val old = mutable.value.world
        // The step of 0.05 matches the 50 ms loop delay.
        val moved = NightMarket.move(old, forward, turn, 0.05)
        val movedState = moved.state; val distance = moved.moved
        if (distance > 0.001) {
            travelled += distance
            if (travelled > 0.85) {
                travelled = 0.0
                // Uses the surface of the nearby place, or stone when there is none.
                footsteps.setSurface(NightMarket.nearby(movedState)?.surface ?: "stone")
                if (prefs.soundEffects && !speech.speaking) footsteps.playStep(0.20f)
            }
        }
        val (discovered, message) = NightMarket.discover(movedState)
        mutable.value = mutable.value.copy(world = discovered)
        // A discovery message is dropped while speech is playing, but the haptic pulse and the
        // save still happen.
        if (message != null) { if (!speech.speaking) event(message); HapticHelper.navigation(); save() }
        if (feedback.contact(moved.blocked, now)) {
            HapticHelper.navigation()
            if (!speech.speaking) {
                // The contact sound is chosen by position: y above 22 is water_edge, then x below
                // 3.5 or above 20.5 or y below 3.5 is outside, and anything else is wall.
                val kind = if (discovered.y > 22.0) "water_edge"
                else if (discovered.x < 3.5 || discovered.x > 20.5 || discovered.y < 3.5) "outside"
                else "wall"
                event(kind, automatic = true)
            }
        }
        // While moving, the world is saved at most once every 2 seconds.
        if (moved.moved > 0.0 && now - lastSaved > 2000) { lastSaved = now; save() }
        if (mutable.value.beacon != null && moved.moved > 0 && !speech.speaking) {
            // first throws if the beacon id is not in places; beacon() stores only ids found
            // there.
            val target = NightMarket.places.first { it.id == mutable.value.beacon }
            val hint = NightMarket.routeHint(discovered, target)
            if (feedback.navigation(hint, now)) {
                mutable.value = mutable.value.copy(text = hint)
                speech.speakText(hint)
            }
        }
        updateField()
    }
    private fun event(key: String, automatic: Boolean = false, force: Boolean = false) {
        // While speech plays, automatic events and the too_far, unknown, use_hint and "…repeat"
        // keys are dropped; force skips this check and the feedback check.
        if (!force && speech.speaking && (automatic || key == "too_far" || key == "unknown" || key == "use_hint" || key.endsWith("repeat"))) return
        if (!force && !feedback.allow(key, mutable.value.world, SystemClock.elapsedRealtime(), automatic)) return
        mutable.value = mutable.value.copy(text = speech.event(key)); updateField()
    }
    fun help() { control(0.0, 0.0); event("controls", force = true) }
    fun replay() { if (!mutable.value.paused) event(mutable.value.world.lastEvent, force = true) }
    fun listen() {
        if (mutable.value.paused) return
        val s = mutable.value.world
        // Without a beacon, the hint points to the nearest place.
        val target = NightMarket.places.firstOrNull { it.id == mutable.value.beacon } ?: NightMarket.nearest(s)
        val text = NightMarket.routeHint(s, target)
        mutable.value = mutable.value.copy(text = text); speech.speakText(text); HapticHelper.navigation()
    }
    /**
     * A null or unknown id clears the beacon and the navigation state in feedback, and nothing is
     * spoken.
     */
    fun beacon(id: String?) {
        val target = NightMarket.places.firstOrNull { it.id == id }
        feedback.resetNavigation()
        mutable.value = mutable.value.copy(beacon = target?.id)
        target?.let {
            val text = NightMarket.routeHint(mutable.value.world, it)
            mutable.value = mutable.value.copy(text = text)
            speech.speakText(text)
        }
        updateField()
    }
    fun act(verb: String) {
        if (mutable.value.paused || mutable.value.ritual != null) return
        val result = NightMarket.act(mutable.value.world, verb)
        // A ritual result freezes movement, opens the casting overlay and stops speech; the
        // result's world is not applied until cast finishes.
        if (result.ritual) {
            control(0.0, 0.0)
            mutable.value = mutable.value.copy(ritual = SpellcastingOpportunityData(
                "market_tower", "归船符", "一笔合圆", "sigil", "铜钟仍在锁住归船",
                powerLimited = NightMarket.powerLimited(result.state)
            ))
            speech.stop()
            updateField()
            return
        }
        apply(result)
    }
    private fun apply(result: MarketResult) {
        val old = mutable.value.world
        // The world is saved before its event is spoken, so a save already holds the outcome.
        mutable.value = mutable.value.copy(world = result.state, ritual = null); save(); event(result.event)
        // Only the first matching pulse fires: a newly reached ending, then a level-up, then any
        // other change.
        when {
            result.state.ending != null && old.ending == null -> HapticHelper.cast()
            result.state.abilities.level > old.abilities.level -> HapticHelper.charge()
            result.state != old -> HapticHelper.navigation()
        }
    }
    /**
     * Strokes are accepted only while the casting overlay is open.
     */
    fun cast(ink: List<List<InkPoint>>, assisted: Boolean) {
        if (mutable.value.paused || mutable.value.ritual == null) return
        apply(NightMarket.cast(mutable.value.world, ink, assisted))
    }
    fun closeRitual() { speech.stop(); mutable.value = mutable.value.copy(ritual = null); updateField() }
    fun ritualGuide() { if (mutable.value.ritual != null) event("cast_ready") }
    fun stopSpeech() { speech.stop() }
    fun restart() {
        // pause stops audio before the fresh state replaces the old one; resume does nothing
        // unless the screen is in the foreground.
        pause(); feedback.reset(); mutable.value = MarketUi(MarketState()); save(); resume(); event("arrival")
    }

    /**
     * Input is cut to 120 characters and the first matching keyword wins, so a phrase with both a
     * walk keyword and a place name walks.
     */
    fun command(raw: String) {
        if (mutable.value.paused) return
        val text = raw.trim().take(120)
        when {
            text.contains("前进") || text.contains("往前") -> walkCommand(1.0)
            text.contains("后退") || text.contains("往后") -> walkCommand(-1.0)
            text.contains("左转") || text.contains("右转") || text.contains("转身") -> {
                // Refused while the casting overlay is open, as control() and walkCommand are.
                if (mutable.value.ritual != null) return
                val s = mutable.value.world
                // "左" gives -90 and "右" gives 90, anything else turns 180; for example heading 270
                // plus 90 plus 360 is 720 % 360 = 0.
                val angle = if (text.contains("左")) -90 else if (text.contains("右")) 90 else 180
                mutable.value = mutable.value.copy(world = s.copy(heading = (s.heading + angle + 360) % 360))
                control(0.0, 0.0); save(); listen()
            }
            text.contains("画符") || text.contains("施法") -> act("cast")
            text.contains("休息") || text.contains("歇") || text.contains("恢复") -> act("rest")
            text.contains("交谈") || text.contains("问") || text.contains("劝") || text.contains("说话") -> act("talk")
            text.contains("使用") || text.contains("拉") || text.contains("取出") || text.contains("拆") -> act("use")
            text.contains("查看") || text.contains("观察") || text.contains("摸") || text.contains("捡") -> act("inspect")
            text.contains("听") || text.contains("方向") -> listen()
            // A place name sets a beacon only when no verb keyword matched first.
            NightMarket.places.any { text.contains(it.name) } ->
                beacon(NightMarket.places.first { text.contains(it.name) }.id)
            else -> event("unknown")
        }
    }

    private fun walkCommand(direction: Double) {
        if (mutable.value.ritual != null) return
        control(0.0, 0.0)
        // Five steps of 0.10 equal half a second of full input, taken at once with no footsteps;
        // discover is not called here, so the loop's next tick reports any discovery.
        repeat(5) {
            val result = NightMarket.move(mutable.value.world, direction, 0.0, 0.10)
            mutable.value = mutable.value.copy(world = result.state)
        }
        save()
        listen()
    }
    override fun onCleared() {
        // closed is set first, so ticks and field updates stop before the final save and the
        // release of resources.
        closed = true
        save(); speech.close(); field.close(); footsteps.close(); HapticHelper.cancel(); super.onCleared()
    }
}
