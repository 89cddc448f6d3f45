/*
 * Runs a narrated, gesture-driven story screen: session callbacks registered once in init feed
 * narration into the narrator player and world state into the exposed flows, while gestures, touch
 * zones, traced spells, shakes and voice turn into actions sent back through the same session.
 * scenePhase moves from NARRATING (gestures are buffered) to READY (input is handled) to
 * TRANSITIONING (input is dropped until the next turn narrates). An open pause menu or ritual
 * overlay gates nearly every handler, and pausing sets narrationSkipped so late sentences and
 * chunks are dropped. The focused slot index, the blocked-zone flag and the pending ritual are
 * state shared across gestures, previews and state updates.
 */
package com.melritec.app.interaction

import android.app.Application
import android.hardware.SensorEvent
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritec.app.audio.core.AudioEngine
import com.melritec.app.audio.scene.AmbientMorphLayer
import com.melritec.app.audio.scene.MoodMusicLayer
import com.melritec.app.audio.scene.StreamingNarratorPlayer
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.audio.synthesizer.FootstepSynthesizer
import com.melritec.app.models.ElasticSpaceData
import com.melritec.app.models.GesturePoint
import com.melritec.app.models.JourneyAbilitiesData
import com.melritec.app.models.SpaceSlotData
import com.melritec.app.models.SpellTracePayload
import com.melritec.app.models.SpellcastingOpportunityData
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import com.melritec.app.services.GameSessionManager
import com.melritec.app.services.SceneIllustrations
import com.melritec.app.services.SceneImage
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Exposes read-only StateFlows backed by private MutableStateFlows; only this class writes them,
 * so the UI observes state but changes it only through the public methods.
 */
class StreamPlayController(application: Application) : AndroidViewModel(application) {

    /**
     * Held in a var so applyPreferences can swap it; every later check reads the current value
     * rather than the one from construction.
     */
    private var preferences = AppPreferences.read(application)
    private val illustrations = SceneIllustrations(viewModelScope)
    val sceneImage: StateFlow<SceneImage> = illustrations.state
    private val _choices = MutableStateFlow<List<SpaceSlotData>>(emptyList())
    val choices: StateFlow<List<SpaceSlotData>> = _choices.asStateFlow()
    private val _place = MutableStateFlow("")
    val place: StateFlow<String> = _place.asStateFlow()
    /**
     * Compared with each state update's currentLocationId to detect a move; an empty value also
     * keeps loadIllustration from requesting anything.
     */
    private var locationId = ""
    private var currentSpace: ElasticSpaceData? = null
    private var activeSpellcasting: SpellcastingOpportunityData? = null
    /**
     * Index into currentSpace's slots; it can go stale when the slot list changes, so readers go
     * through getOrNull or refreshFocus clamps it.
     */
    private var focusedSlotIndex = 0
    /**
     * Set when a previewed zone has no slot; up or tap then gives boundary feedback instead of
     * committing, until another preview, a browse, a choose or the next state update clears it.
     */
    private var zoneBlocked = false

    private val gameSession = GameSessionManager(application)
    private val narratorPlayer: StreamingNarratorPlayer

    private var worldId = ""
    /**
     * The prompt last sent by the server, kept apart from the displayed prompt because a focused
     * slot's hint or the active spellcasting prompt may override it.
     */
    private var serverActionPromptText = ""
    /**
     * A gesture made while narration plays; onNarrationComplete replays it once the scene is
     * READY, and a newer gesture overwrites an older one.
     */
    private var pendingGesture: String? = null
    private var narrationSkipped = false
    /**
     * Pairs the artifact id expected from the ritual's outcome with the traced payload; the next
     * state update reads it to save a keepsake and then clears it, whether or not it matched.
     */
    private var pendingRitual: Pair<String, SpellTracePayload>? = null

    private val _scenePhase = MutableStateFlow(ScenePhase.NARRATING)
    val scenePhase: StateFlow<ScenePhase> = _scenePhase.asStateFlow()

    private val _narrativeText = MutableStateFlow("")
    val narrativeText: StateFlow<String> = _narrativeText.asStateFlow()

    private val _actionPromptText = MutableStateFlow("")
    val actionPromptText: StateFlow<String> = _actionPromptText.asStateFlow()

    private val _latestArtifactName = MutableStateFlow("")
    val latestArtifactName: StateFlow<String> = _latestArtifactName.asStateFlow()

    private val _isSpellcastingActive = MutableStateFlow(false)
    val isSpellcastingActive: StateFlow<Boolean> = _isSpellcastingActive.asStateFlow()

    private val _ritual = MutableStateFlow<SpellcastingOpportunityData?>(null)
    val ritual: StateFlow<SpellcastingOpportunityData?> = _ritual.asStateFlow()

    private val moodMusic = MoodMusicLayer()
    private val ambientLayer = AmbientMorphLayer()
    private val footsteps = FootstepSynthesizer()

    val voiceInput = VoiceInputController(application)
    private val _isVoiceRecording = MutableStateFlow(false)
    val isVoiceRecording: StateFlow<Boolean> = _isVoiceRecording.asStateFlow()
    private val _voicePartialText = MutableStateFlow("")
    val voicePartialText: StateFlow<String> = _voicePartialText.asStateFlow()

    private val _showPauseMenu = MutableStateFlow(false)
    val showPauseMenu: StateFlow<Boolean> = _showPauseMenu.asStateFlow()

    private val _abilities = MutableStateFlow(JourneyAbilitiesData())
    val abilities: StateFlow<JourneyAbilitiesData> = _abilities.asStateFlow()

    private var tts: TextToSpeech? = null
    private val _zoneHint = MutableStateFlow("")
    val zoneHint: StateFlow<String> = _zoneHint.asStateFlow()

    init {
        // The language is set only when the engine reports success; the lambda goes through tts?.
        // because it reads the field the constructor call is assigning.
        tts = TextToSpeech(application) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale.CHINA
        }
        // narratorPlayer is a val and is given the tts instance here, so the engine must be built
        // first in init.
        narratorPlayer = StreamingNarratorPlayer(tts)
        narratorPlayer.setPlaybackSpeed(preferences.speechSpeed)
        HapticHelper.init(application)
        UISoundBank.init(application)
        // Runs in init so every session callback is in place before startPlaying can open a
        // session.
        setupCallbacks()
    }

    private fun setupCallbacks() {
        gameSession.onTurnStarted = {
            if (!_showPauseMenu.value) {
                // Resetting narrationSkipped re-enables the sentence and audio-chunk callbacks for
                // the new turn; while paused it stays set, so the turn's narration is dropped.
                narrationSkipped = false; narratorPlayer.beginTurn()
            }
        }
        gameSession.onAudioReset = {
            narratorPlayer.resetAudio()
        }
        gameSession.onSentence = { text, index, voice ->
            if (!narrationSkipped && !_showPauseMenu.value) {
                // The first sentence of a turn (index 0) moves the scene back to NARRATING, ending
                // the TRANSITIONING phase that sending an action started.
                if (index == 0) _scenePhase.value = ScenePhase.NARRATING
                narratorPlayer.enqueueSentence(text, index, voice)
            }
        }
        // Audio chunks arrive as base64 strings; as with sentences, index 0 marks the turn's start
        // and adds a scene-transition haptic.
        gameSession.onAudioChunk = { base64, index ->
            if (!narrationSkipped && !_showPauseMenu.value) {
                if (index == 0) {
                    _scenePhase.value = ScenePhase.NARRATING
                    HapticHelper.sceneTransition()
                }
                narratorPlayer.playAudioChunk(base64)
            }
        }
        gameSession.onAudioCommands = audioCommands@{ cmds ->
            if (_showPauseMenu.value) return@audioCommands
            // Mood and ambient transitions are skipped when ambience is off, but footstep surfaces
            // and UI cues still apply.
            if (preferences.ambience) cmds.mood?.let { moodMusic.transitionTo(it) }
            if (preferences.ambience) cmds.ambient?.let { ambientLayer.transitionTo(it) }
            cmds.footstepSurface?.let { footsteps.setSurface(it) }
            if (cmds.uiCue == "wall") HapticHelper.boundary()
            // A "wall" cue gives boundary haptics above; every cue then plays with the command's
            // guidance intensity, defaulting to "medium" when none is given.
            cmds.uiCue?.let { UISoundBank.playGuidanceCue(it, cmds.guidanceIntensity ?: "medium") }
            cmds.spatialCues?.forEach { cue ->
                UISoundBank.playSpatialCue(cue.sound, cue.direction, cue.distance, cue.purpose)
            }
        }
        gameSession.onStateUpdate = { update ->
            update.abilities?.let { state ->
                if (state.level > _abilities.value.level && state.lastGain > 0 && !_showPauseMenu.value) {
                    UISoundBank.playReadyChime()
                    HapticHelper.charge()
                }
                _abilities.value = state
            }
            val trace = pendingRitual
            val artifact = update.latestArtifact
            if (trace != null && artifact != null && artifact.id == trace.first &&
                update.currentLocationId != locationId
            ) {
                val payload = trace.second
                RitualCollection.save(
                    getApplication<Application>(),
                    RitualMemento(
                        artifact.id,
                        artifact.name,
                        artifact.summary,
                        payload.pattern,
                        payload.strokes ?: emptyList(),
                        if (payload.templateVersion == OneStrokeRitual.VERSION)
                            OneStrokeRitual.assess(payload.pattern, payload.strokes ?: emptyList()).score
                        else RitualGeometry.score(payload.pattern, payload.strokes ?: emptyList()),
                        payload.assisted,
                        System.currentTimeMillis()
                    )
                )
            }
            pendingRitual = null
            update.currentLocationId?.let {
                if (it != locationId) {
                    // Moving to a new location closes any open ritual overlay and loads the new
                    // illustration if illustrations are enabled.
                    _ritual.value = null
                    locationId = it
                    if (preferences.illustrations) loadIllustration()
                }
            }
            zoneBlocked = false
            _zoneHint.value = ""
            _choices.value = update.space?.slots.orEmpty()
            _place.value = update.space?.anchorLabel.orEmpty()
            currentSpace = update.space
            activeSpellcasting = update.activeSpellcasting
            _latestArtifactName.value = update.latestArtifact?.name.orEmpty()
            _isSpellcastingActive.value = update.activeSpellcasting != null
            refreshFocus(resetFocus = true)
        }
        gameSession.onFullText = { text ->
            if (!_showPauseMenu.value) { _scenePhase.value = ScenePhase.NARRATING; narratorPlayer.speakFullText(text) { onNarrationComplete() } }
        }
        gameSession.onComplete = {
            if (narrationSkipped) onNarrationComplete() else narratorPlayer.setStreamingDoneCallback { onNarrationComplete() }
        }
        gameSession.onError = error@{ msg ->
            if (_showPauseMenu.value) return@error
            // On an error the pending ritual is dropped and narration restarts with a fixed spoken
            // message that ends in the error text, then READY follows when it finishes.
            pendingRitual = null
            narratorPlayer.stopAll()
            narratorPlayer.beginTurn()
            narratorPlayer.speakFullText("路上的声音暂时断了。$msg。可以重新确认当前方向。")
            narratorPlayer.setStreamingDoneCallback { onNarrationComplete() }
        }
        gameSession.onCachedAudio = { url ->
            if (!_showPauseMenu.value) { _scenePhase.value = ScenePhase.NARRATING; HapticHelper.sceneTransition()
                // Cached audio is handed the current narrative plus prompt as text, and its
                // completion routes through onNarrationComplete like streamed narration.
                narratorPlayer.playCachedAudio(url, { onNarrationComplete() }, _narrativeText.value + " " + _actionPromptText.value) }
        }
        // Stores the server prompt and refreshes the displayed one, since a focused slot or active
        // spell may still override it.
        gameSession.onNarrativeUpdate = { narrative, actionPrompt -> _narrativeText.value = narrative; serverActionPromptText = actionPrompt; refreshDisplayedPrompt() }
        voiceInput.setOnResult { text ->
            if (!_showPauseMenu.value) { _isVoiceRecording.value = false; _voicePartialText.value = ""; _scenePhase.value = ScenePhase.TRANSITIONING; UISoundBank.playTransitionWhoosh(); HapticHelper.sceneTransition(); gameSession.sendVoiceAction(worldId, text) }
        }
        // Mirrors the voice controller's flows into this class's own, so the UI reads only this
        // class's state.
        viewModelScope.launch { voiceInput.isRecording.collect { _isVoiceRecording.value = it } }
        viewModelScope.launch { voiceInput.partialText.collect { _voicePartialText.value = it } }
    }

    fun startPlaying(wId: String) {
        // AudioEngine starts before any layer; ambience layers start only if enabled, with the
        // "forest" ambient as the starting bed.
        worldId = wId; AudioEngine.start()
        if (preferences.ambience) {
            moodMusic.start(); ambientLayer.start("forest")
        }
        viewModelScope.launch {
            try {
                val result = gameSession.startSession(worldId)
                // The illustration is loaded directly here once the session reports a location, so
                // the first scene has art before any state update.
                result.session.state?.currentLocationId?.let {
                    locationId = it
                    loadIllustration()
                }
                if (!_showPauseMenu.value) {
                    _scenePhase.value = ScenePhase.NARRATING
                }
                // A new session opens with an "up" action; a resumed one asks for a description of
                // the surroundings instead.
                if (result.isNew) gameSession.sendAction(worldId, "up")
                else gameSession.sendSpecialAction(worldId, "describe_surroundings")
            } catch (e: Exception) { _narrativeText.value = "连接失败: ${e.message}"; _scenePhase.value = ScenePhase.READY }
        }
    }

    fun applyPreferences(value: ReadingPreferences) {
        val previous = preferences
        preferences = value
        narratorPlayer.setPlaybackSpeed(value.speechSpeed)
        footsteps.spatialEnabled = value.spatialAudio
        // Switching sound effects, haptics, ambience or illustrations off stops what is playing or
        // loading right away.
        if (!value.soundEffects) { UISoundBank.stop(); footsteps.stop() }
        if (!value.haptics) HapticHelper.cancel()
        if (!value.ambience) { moodMusic.stop(); ambientLayer.stop() }
        else if (!previous.ambience && worldId.isNotEmpty()) { moodMusic.start(); ambientLayer.start("forest") }
        if (!value.illustrations) illustrations.cancel()
        else if (!previous.illustrations) loadIllustration()
    }

    fun loadIllustration(retry: Boolean = false) {
        // Requires both enabled illustrations and a known location; a null session id also makes
        // it return without loading.
        if (!preferences.illustrations || locationId.isEmpty()) return
        illustrations.load(worldId, gameSession.sessionId ?: return, locationId, retry)
    }

    fun choose(intent: String) {
        // Only acts in READY outside the pause menu; an unknown intent is ignored.
        if (_scenePhase.value != ScenePhase.READY || _showPauseMenu.value) return
        val option = currentSpace?.slots.orEmpty().firstOrNull { it.intent == intent } ?: return
        zoneBlocked = false
        if (option.role == "spellcast") {
            focusedSlotIndex = currentSpace?.slots.orEmpty().indexOf(option)
            // Spellcast slots go through the ready-gesture path with "up" so commitFocusedSlot
            // decides between opening the ritual and sending the intent.
            handleReadyGesture("up")
        } else sendIntent(intent)
    }

    /**
     * "ahead" also matches a slot whose direction is "center". When no slot matches, the zone is
     * marked blocked, and the next up or tap gives boundary feedback instead of committing. The
     * centre zone only confirms, so touching it previews nothing.
     */
    fun previewZone(zone: String) {
        if (zone == "center" || _showPauseMenu.value || _ritual.value != null || _scenePhase.value != ScenePhase.READY) return
        val slots = currentSpace?.slots.orEmpty()
        // For example, previewing "ahead" with slots facing "left" and "center" focuses index 1;
        // the first match wins when several slots share a direction.
        val index = slots.indexOfFirst { it.direction == zone || (zone == "ahead" && it.direction == "center") }
        if (index < 0) {
            zoneBlocked = true
            // The hint pairs the zone's label with a fixed message telling the player that way is
            // blocked.
            _zoneHint.value = "${TouchZones.label(zone)} · 这边走不通，换个方向试试。"
            HapticHelper.boundary()
            UISoundBank.playSpatialCue("warning", zone, "near", "hazard")
            return
        }
        zoneBlocked = false
        focusedSlotIndex = index
        val slot = slots[index]
        _zoneHint.value = "${TouchZones.label(zone)} · ${slot.label}"
        playFocusCue(slot)
        refreshDisplayedPrompt()
    }

    fun tapZone(zone: String) {
        // Only the center zone commits an action on tap.
        if (zone != "center") return
        // The blocked check comes before the phase check, so a tap on a blocked centre gives
        // boundary haptics even when the scene is not READY.
        if (zoneBlocked) { HapticHelper.boundary(); return }
        if (_scenePhase.value != ScenePhase.READY || _showPauseMenu.value || _ritual.value != null) return
        commitFocusedSlot("tap")
    }

    fun guidedSpell() {
        val opportunity = activeSpellcasting ?: return
        if (_scenePhase.value == ScenePhase.READY && !_showPauseMenu.value) {
            // Opens the ritual overlay by setting _ritual; while it is non-null, gestures, zones,
            // shakes and previews are ignored.
            _ritual.value = opportunity
        }
    }

    /**
     * Stops any guide narration so closing the overlay leaves nothing talking over the scene.
     */
    fun closeRitual() { narratorPlayer.stopAll(); _ritual.value = null }

    fun speakRitualGuide() { _ritual.value?.let {
        narratorPlayer.beginTurn(); narratorPlayer.speakFullText(OneStrokeRitual.instruction(it.recommendedPattern))
    } }

    fun stopRitualGuide() = narratorPlayer.stopAll()

    fun castRitual(strokes: List<List<InkPoint>>, assisted: Boolean) {
        val opportunity = _ritual.value ?: return
        // Casting needs the overlay's opportunity to still be the active one and a READY, unpaused
        // scene, so a stale overlay cannot send an old spell.
        if (opportunity.id != activeSpellcasting?.id || _scenePhase.value != ScenePhase.READY || _showPauseMenu.value) return
        val assessment = OneStrokeRitual.assess(opportunity.recommendedPattern, strokes)
        // Invalid strokes are dropped with no feedback and the overlay stays open for another try.
        if (!assessment.valid) return
        val intent = currentSpace?.slots.orEmpty().firstOrNull { it.role == "spellcast" }?.intent ?: return
        // The 0–100 score becomes a strength of 0–1; for example, a score of 85 gives 0.85, used
        // in the second and fourth positions, with a fixed 0.4 in the third.
        val strength = assessment.score / 100.0
        val trace = SpellTracePayload(
            opportunity.recommendedPattern,
            strength,
            0.4,
            strength,
            strokes,
            assisted,
            OneStrokeRitual.VERSION,
            RitualGeometry.template(opportunity.recommendedPattern).id
        )
        narratorPlayer.stopAll()
        // The key must match the artifact id in the resulting state update for onStateUpdate to
        // save a keepsake.
        pendingRitual = "$worldId-${opportunity.id}" to trace
        _ritual.value = null
        _scenePhase.value = ScenePhase.TRANSITIONING
        gameSession.sendSpellAction(worldId, intent, trace)
    }

    fun skipNarration() = handleGesture("double_tap")

    /** The continue button goes on as swiping up does. */
    fun continueStory() = handleGesture("up")

    fun handleGesture(gesture: String) {
        // While the ritual overlay or pause menu is open every gesture is dropped, including the
        // three-finger toggle.
        if (_ritual.value != null || _showPauseMenu.value) return
        // Only double tap during narration skips it: pending gestures are discarded, playback
        // stops and the scene becomes READY without resetting focus.
        if (gesture == "double_tap" && _scenePhase.value == ScenePhase.NARRATING) {
            narrationSkipped = true; pendingGesture = null
            narratorPlayer.stopAll(); _scenePhase.value = ScenePhase.READY
            refreshFocus(resetFocus = false); HapticHelper.narrativeSkipped(); UISoundBank.playReadyChime()
        } else if (gesture == "three_finger") { togglePauseMenu()
        } else if (gesture == "two_finger_tap") { val full = _narrativeText.value + " " + _actionPromptText.value
            narratorPlayer.beginTurn(); narratorPlayer.speakFullText(full)
            narratorPlayer.setStreamingDoneCallback { onNarrationComplete() }
            HapticHelper.gestureBuffered()
        }
        else if (_scenePhase.value == ScenePhase.NARRATING) { pendingGesture = gesture; HapticHelper.gestureBuffered() }
        else if (_scenePhase.value == ScenePhase.TRANSITIONING) return
        else if (_scenePhase.value == ScenePhase.READY) handleReadyGesture(gesture)
    }

    private fun sendGesture(gesture: String) {
        _scenePhase.value = ScenePhase.TRANSITIONING
        // Direction gestures get a swoosh, scene haptic and, with sound effects on, three
        // footsteps at 350; tap gets tap feedback; anything else is sent silently.
        if (gesture in listOf("left", "right", "up")) {
            UISoundBank.playSwoosh(gesture)
            HapticHelper.sceneTransition()
            if (preferences.soundEffects) footsteps.playWalkSequence(3, 350)
        } else if (gesture == "tap") {
            UISoundBank.playTap()
            HapticHelper.gestureBuffered()
        }
        gameSession.sendAction(worldId, gesture)
    }

    /**
     * Sends a slot's intent instead of a raw gesture; gestureHint only picks the feedback, and any
     * hint outside left, right and up falls back to tap feedback.
     */
    private fun sendIntent(intent: String, gestureHint: String? = null) {
        _scenePhase.value = ScenePhase.TRANSITIONING
        if (gestureHint in listOf("left", "right", "up")) {
            // Membership in the list means the hint is one of those strings, so the !! does not
            // see null here.
            UISoundBank.playSwoosh(gestureHint!!)
            HapticHelper.sceneTransition()
            if (preferences.soundEffects) footsteps.playWalkSequence(3, 350)
        } else {
            UISoundBank.playTap()
            HapticHelper.gestureBuffered()
        }
        gameSession.sendIntentAction(worldId, intent)
    }

    private fun handleReadyGesture(gesture: String) {
        // A blocked zone stops up and tap from committing; left and right still browse and clear
        // the block.
        if (zoneBlocked && gesture in listOf("up", "tap")) {
            HapticHelper.boundary()
            return
        }
        // With a spell active, double tap re-describes the surroundings rather than using a
        // recover slot.
        if (activeSpellcasting != null && gesture == "double_tap") {
            HapticHelper.actionPrompt(); UISoundBank.playGuidanceCue("recenter", "medium")
            _scenePhase.value = ScenePhase.TRANSITIONING; gameSession.sendSpecialAction(worldId, "describe_surroundings"); return
        }
        when (gesture) {
            "up", "tap" -> if (!commitFocusedSlot(gesture)) sendGesture(gesture)
            "left" -> if (!browseFocus(-1)) sendGesture(gesture)
            "right" -> if (!browseFocus(1)) sendGesture(gesture)
            "double_tap" -> {
                val recover = currentSpace?.slots.orEmpty().firstOrNull { it.role == "recover" }
                // Double tap prefers the first "recover" slot, with that slot's own gesture as the
                // feedback hint, and otherwise asks for a description.
                if (recover != null) sendIntent(recover.intent, recover.gesture)
                else { _scenePhase.value = ScenePhase.TRANSITIONING; gameSession.sendSpecialAction(worldId, "describe_surroundings") }
            }
            else -> sendGesture(gesture)
        }
    }

    private fun onNarrationComplete() {
        if (_showPauseMenu.value) return
        val gesture = pendingGesture
        // A buffered gesture runs as soon as the scene is READY, so one that only moves focus
        // leaves the scene READY.
        if (gesture != null) { pendingGesture = null; _scenePhase.value = ScenePhase.READY; handleReadyGesture(gesture) }
        else { _scenePhase.value = ScenePhase.READY; refreshFocus(resetFocus = false); HapticHelper.actionPrompt(); UISoundBank.playReadyChime() }
    }

    private fun refreshFocus(resetFocus: Boolean) {
        val space = currentSpace
        if (space == null || space.slots.isEmpty()) {
            refreshDisplayedPrompt(); return
        }
        focusedSlotIndex = if (resetFocus) {
            // indexOfFirst gives -1 when focusIntent matches no slot, so focus falls back to the
            // first slot.
            space.slots.indexOfFirst { it.intent == space.focusIntent }.coerceAtLeast(0)
        } else {
            // Keeps the old index but clamps it into the current list; for example, index 4 with
            // three slots becomes 2.
            focusedSlotIndex.coerceIn(0, space.slots.lastIndex)
        }
        refreshDisplayedPrompt()
    }

    private fun focusedSlot(): SpaceSlotData? = currentSpace?.slots?.getOrNull(focusedSlotIndex)

    private fun browseFocus(step: Int): Boolean {
        zoneBlocked = false
        val space = currentSpace ?: return false
        if (space.slots.isEmpty()) return false
        // Wraps in both directions: with three slots, index 0 and step -1 give (0 - 1 + 3) % 3 =
        // 2, and index 2 and step 1 give 0.
        focusedSlotIndex = ((focusedSlotIndex + step) + space.slots.size) % space.slots.size
        val slot = space.slots[focusedSlotIndex]
        _zoneHint.value = "${TouchZones.label(slot.direction)} · ${slot.label}"
        playFocusCue(slot)
        refreshDisplayedPrompt()
        // Returns true whenever a slot was focused, so the caller does not also send the raw
        // gesture.
        return true
    }

    /**
     * Returns false only when no slot is focused, letting the caller send the raw gesture instead.
     */
    private fun commitFocusedSlot(triggerGesture: String): Boolean {
        val slot = focusedSlot() ?: return false
        if (slot.role == "spellcast") {
            // Without an active spell a spellcast slot is sent as a plain intent; with one, the
            // ritual overlay opens instead of sending.
            if (activeSpellcasting == null) sendIntent(slot.intent, gestureHint = if (triggerGesture == "tap") slot.gesture else triggerGesture)
            else guidedSpell()
            return true
        }
        if (slot.boundary == "wall") UISoundBank.playGuidanceCue("wall", "medium")
        // A tap uses the slot's own gesture as the feedback hint, while up, left or right use the
        // gesture that triggered the commit.
        sendIntent(slot.intent, gestureHint = if (triggerGesture == "tap") slot.gesture else triggerGesture)
        return true
    }

    private fun refreshDisplayedPrompt() {
        val slot = focusedSlot()
        // Priority: the active spell's prompt for a focused spellcast slot, then the focused
        // slot's hint, then the active spell's prompt, then the server prompt.
        _actionPromptText.value = when {
            slot?.role == "spellcast" && activeSpellcasting != null -> activeSpellcasting?.prompt ?: slot.hint
            slot != null -> slot.hint
            activeSpellcasting != null -> activeSpellcasting?.prompt ?: serverActionPromptText
            else -> serverActionPromptText
        }
    }

    private fun playFocusCue(slot: SpaceSlotData) {
        // The slot's own focusCue wins; otherwise spellcast slots use a charge sound and all
        // others a guiding chime, and distance defaults to "near".
        val sound = slot.focusCue ?: if (slot.role == "spellcast") "spell_charge" else "guiding_chime"
        val distance = slot.distance ?: "near"
        val direction = if (slot.direction == "center") "ahead" else slot.direction
        val purpose = when (slot.role) {
            "spellcast" -> "enemy"
            "main" -> "objective"
            "wall" -> "boundary"
            "recover" -> "orientation"
            else -> "interest"
        }
        // Wall slots and spellcast slots play guidance cues instead of the spatial cue; spellcast
        // intensity follows the spell's threat, defaulting to "medium".
        if (slot.boundary == "wall") UISoundBank.playGuidanceCue("wall", "medium")
        else if (slot.role == "spellcast") UISoundBank.playGuidanceCue("spellcast", intensityForThreat(activeSpellcasting?.threat))
        else UISoundBank.playSpatialCue(sound, direction, distance, purpose)
        if (slot.boundary == "wall") HapticHelper.boundary() else HapticHelper.navigation()
    }

    /**
     * Maps threat to a cue intensity; any value other than "high" or "low", including null, gives
     * "medium".
     */
    private fun intensityForThreat(threat: String?): String = when (threat) {
        "high" -> "high"
        "low" -> "low"
        else -> "medium"
    }

    fun handleTrace(points: List<GesturePoint>) {
        if (_scenePhase.value != ScenePhase.READY) return
        if (activeSpellcasting == null) return
        // Traces that are not recognised are ignored and the scene stays READY.
        val payload = classifySpellTrace(points) ?: return
        _scenePhase.value = ScenePhase.TRANSITIONING
        UISoundBank.playGuidanceCue("spellcast", intensityForThreat(activeSpellcasting?.threat))
        HapticHelper.sceneTransition()
        // Uses the focused slot's intent, or "prepare_talisman" when nothing is focused.
        val intent = focusedSlot()?.intent ?: "prepare_talisman"
        gameSession.sendSpellAction(worldId, intent, payload)
    }

    private fun classifySpellTrace(points: List<GesturePoint>): SpellTracePayload? {
        // Fewer than four points, or a bounding box under 36 on both sides, is not treated as a
        // spell.
        if (points.size < 4) return null
        val minX = points.minOf { it.x }; val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }; val maxY = points.maxOf { it.y }
        val width = maxX - minX; val height = maxY - minY
        if (max(width, height) < 36) return null
        // Duration is floored at 1 so the speed division never divides by zero.
        val duration = max(points.last().t - points.first().t, 1.0)
        val length = points.zipWithNext().sumOf { (a, b) ->
            sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y))
        }
        val closure = sqrt((points.last().x - points.first().x) * (points.last().x - points.first().x) +
            (points.last().y - points.first().y) * (points.last().y - points.first().y))
        // Loopiness is the gap between ends over path length; a closed shape gives 0 and a
        // straight line gives 1.
        val loopiness = if (length > 0) closure / length else 1.0
        val aspect = width / max(height, 1.0)
        var turns = 0.0
        // Sums the absolute change in heading, in radians, between consecutive segments. A change
        // across the ±π seam is taken the short way round.
        for (i in 0 until points.size - 2) {
            val previous = atan2(points[i + 1].y - points[i].y, points[i + 1].x - points[i].x)
            val next = atan2(points[i + 2].y - points[i + 1].y, points[i + 2].x - points[i + 1].x)
            turns += abs(next - previous).let { if (it > PI) 2 * PI - it else it }
        }
        // Checked in order, first match wins. For example, the square
        // (0,0),(100,0),(100,100),(0,100),(0,0) has loopiness 0 and aspect 1, so "barrier" at
        // 0.78, with turns of three quarter-turns, about 4.71.
        val (pattern, baseConfidence) = when {
            loopiness < 0.25 && abs(aspect - 1) < 0.55 -> "barrier" to 0.78
            turns > 5.6 -> "spiral" to 0.72
            turns > 2.2 && height >= width * 0.9 -> "hook" to 0.68
            abs(aspect - 1) < 0.35 && turns > 1.4 -> "sigil" to 0.7
            else -> "slash" to 0.64
        }
        // Speed is capped at 1; the square above drawn over 1000 time units gives 400 / 1000 * 3.5
        // = 1.4, capped to 1, so confidence becomes min(1, 0.78 + 0.12) = 0.9.
        val speed = min(length / duration * 3.5, 1.0)
        // Stability falls as turns grow relative to point count; the square gives 1 - 4.71 / 9 ≈
        // 0.48, and it never drops below 0.25.
        val stability = max(0.25, min(1.0, 1.0 - turns / (points.size * 1.8)))
        return SpellTracePayload(
            pattern,
            min(1.0, baseConfidence + speed * 0.12),
            speed,
            stability
        )
    }

    /**
     * A shake re-describes the surroundings in READY or NARRATING, but is ignored while a ritual,
     * the pause menu or a transition is active.
     */
    fun handleShake() {
        if (_ritual.value != null || _showPauseMenu.value) return
        if (_scenePhase.value == ScenePhase.TRANSITIONING) return
        HapticHelper.actionPrompt(); UISoundBank.playSwoosh("up")
        _scenePhase.value = ScenePhase.TRANSITIONING; gameSession.sendSpecialAction(worldId, "describe_surroundings")
    }

    /**
     * The same rule as the tutorial: a magnitude above 15 (gravity alone gives about 9.8) counts
     * as a shake, at most once every 2000 ms. Returns the time of the last shake.
     */
    fun handleMotion(event: SensorEvent?, lastUpdate: Long): Long {
        val values = event?.values ?: return lastUpdate
        // For example, values (0, 0, 9.8) give 9.8 and are ignored; (10, 10, 9.8) give about 17.2
        // and count, unless the last shake was at most 2000 ms earlier.
        val force = sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
        val now = System.currentTimeMillis()
        if (force <= 15f || now - lastUpdate <= 2000) return lastUpdate
        handleShake()
        return now
    }

    fun pauseForBackground() {
        // Does nothing before startPlaying has set a world.
        if (worldId.isEmpty()) return
        _ritual.value = null
        pendingGesture = null
        // Setting narrationSkipped drops any sentences or chunks still arriving, and READY means
        // input is accepted once the menu closes.
        narrationSkipped = true
        _showPauseMenu.value = true
        _scenePhase.value = ScenePhase.READY
        narratorPlayer.stopAll()
        tts?.stop()
        voiceInput.cancelRecording()
        AudioEngine.pause()
        footsteps.stop()
        UISoundBank.stop()
        HapticHelper.cancel()
    }

    fun togglePauseMenu() {
        _ritual.value = null
        // Opening the menu stops audio and speaks a fixed pause message; closing it resumes the
        // engine and cuts that speech.
        _showPauseMenu.value = !_showPauseMenu.value
        HapticHelper.actionPrompt()
        if (_showPauseMenu.value) {
            AudioEngine.pause(); footsteps.stop(); UISoundBank.stop(); HapticHelper.cancel()
            narrationSkipped = true; _scenePhase.value = ScenePhase.READY; narratorPlayer.stopAll(); tts?.speak("先停一会儿。准备好了，再继续。", TextToSpeech.QUEUE_FLUSH, null, "pause")
        } else { AudioEngine.resume(); tts?.stop() }
    }

    fun startVoiceInput() { voiceInput.startRecording() }
    fun stopVoiceInput() { voiceInput.stopRecording() }
    fun cancelVoiceInput() { voiceInput.cancelRecording() }

    /**
     * Releases every resource this class started, ending with the TTS engine and the session
     * connection.
     */
    override fun onCleared() {
        super.onCleared()
        illustrations.cancel()
        UISoundBank.stop()
        HapticHelper.cancel()
        footsteps.close()
        AudioEngine.stop()
        narratorPlayer.close()
        moodMusic.stop()
        ambientLayer.stop()
        voiceInput.destroy()
        tts?.shutdown()
        gameSession.disconnect()
    }
}
