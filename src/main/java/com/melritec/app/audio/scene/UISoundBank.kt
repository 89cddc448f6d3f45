/*
 * Synthesizes short interface and guidance sounds as 16-bit mono sample buffers at 44.1 kHz and
 * sends every one through playMono. playMono checks the user's preference switches, renders the
 * buffer with a pan and volume through SpatialCueRenderer, and hands the result to a single shared
 * CuePlayback. The private generators are shared by the guidance and spatial cues, and small
 * `when` tables turn string keywords into intensity, pan and volume. Call init before any cue so
 * the preference switches apply; until then, sound effects and spatial rendering both stay on.
 */
package com.melritec.app.audio.scene

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

object UISoundBank {
    private const val SR = 44100
    private val player = CuePlayback()
    private var preferences: SharedPreferences? = null
    /**
     * Holds the elapsedRealtime of the last ink sound that played, for the 140 ms throttle in
     * playInk.
     */
    private var lastInk = 0L

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("reading", Context.MODE_PRIVATE)
    }

    fun stop() = player.stop()

    fun playInk() {
        // A call within 140 ms of the last played ink sound is dropped, and the timestamp is
        // updated only when a sound goes through.
        val now = SystemClock.elapsedRealtime(); if (now - lastInk < 140) return; lastInk = now
        // 1100 samples is about 25 ms of white noise at 0.045 peak, fading linearly to zero;
        // sample 550 peaks at about 0.0225.
        val n = 1100; val buf = ShortArray(n)
        repeat(n) { i ->
            buf[i] = toSample(((Random.nextFloat() * 2f - 1f) * 0.045f * (1f - i / n.toFloat())))
        }
        playMono(buf, pan = 0f, volume = 0.55f)
    }

    fun playRitualResult(outcome: String) {
        // Any outcome other than "strong" or "weak" takes the falling chirp with noise.
        val good = outcome == "strong"; val weak = outcome == "weak"
        // A strong outcome lasts 1.8 s (79380 samples); every other outcome lasts 1.1 s (48510
        // samples).
        val n = (SR * if (good) 1.8 else 1.1).toInt(); val buf = ShortArray(n)
        repeat(n) { i ->
            val t = i.toDouble() / SR; val p = i.toDouble() / n
            // The level ramps up linearly over the first 1/12 s, then decays over the whole buffer
            // to about e^-3 of its peak at the end.
            val env = min(1.0, t * 12) * exp(-p * 3)
            val s = when {
                // The phase 220t + 110t² gives an instantaneous frequency of 220 + 220t, which
                // rises from 220 Hz to 616 Hz at 1.8 s.
                good -> (sin(2 * PI * (220 * t + 110 * t * t)) * 0.2) + (sin(2 * PI * 660 * t) * 0.1) + (sin(2 * PI * 880 * t) * 0.08)
                // The 330 Hz and 347 Hz tones beat at 17 Hz, and the result is gated by a
                // half-wave rectified sin(18t).
                weak -> (sin(2 * PI * 330 * t) * 0.22 + sin(2 * PI * 347 * t) * 0.12) * max(0.0, sin(18 * t))
                else -> (sin(2 * PI * (200 * t - 60 * t * t)) * 0.18) + ((Random.nextDouble() * 2 - 1) * 0.08)
            }
            buf[i] = toSample((s * env).toFloat())
        }
        playMono(buf, pan = if (weak) 0.2f else 0f, volume = 0.80f)
    }

    fun playSwoosh(direction: String) {
        val n = (SR * 0.25).toInt(); val buf = ShortArray(n)
        var x1 = 0f; val f1 = if (direction == "up") 200.0 else 150.0; val f2 = if (direction == "up") 800.0 else 600.0
        repeat(n) { i ->
            val t = i.toDouble() / n; val f = f1 + (f2 - f1) * t; val wn = Random.nextFloat() * 2f - 1f
            // This one-pole low-pass takes its coefficient from the swept frequency, so 800 Hz
            // gives about 0.036; the 0.99 cap keeps the filter stable.
            val fc = min(f / SR * 2, 0.99).toFloat(); x1 += fc * (wn - x1)
            // Over the 0.25 s sound, this is a 25 ms linear attack followed by exponential decay,
            // ending near 0.067.
            val env = if (t < 0.1) (t / 0.1).toFloat() else exp(-3.0 * (t - 0.1)).toFloat()
            buf[i] = toSample(x1 * env * 0.5f)
        }
        playMono(buf, pan = panForDirection(direction), volume = 0.82f)
    }

    fun playTap() {
        // 1764 samples of a 1200 Hz tone whose normalized-time envelope exp(-30t) is effectively
        // silent by the end.
        val n = (SR * 0.04).toInt(); val buf = ShortArray(n)
        repeat(n) { i ->
            val t = i.toFloat() / n; val s = sin(2 * PI * 1200 * i / SR)
            val env = exp(t * -30.0); buf[i] = toSample((s * env * 0.4).toFloat())
        }
        playMono(buf, pan = 0f, volume = 0.72f)
    }

    fun playReadyChime() {
        val n = (SR * 0.6).toInt(); val buf = ShortArray(n)
        // Each triple is frequency, start in seconds and duration; the notes overlap by 0.05 s,
        // and the last one ends exactly at the 0.6 s buffer length.
        val notes = listOf(Triple(523.25, 0.0, 0.2), Triple(659.25, 0.15, 0.2), Triple(783.99, 0.3, 0.3))
        repeat(n) { i ->
            val t = i.toDouble() / SR; var s = 0.0
            notes.forEach { (freq, start, dur) ->
                if (t >= start && t < start + dur) { val lt = (t - start) / dur; val env = if (lt < 0.05) lt / 0.05 else exp(-4.0 * (lt - 0.05)); s += sin(2 * PI * freq * t) * env * 0.3 }
            }
            buf[i] = toSample(s.toFloat())
        }
        playMono(buf, pan = 0f, volume = 0.78f)
    }

    fun playTransitionWhoosh() {
        val n = (SR * 0.5).toInt(); val buf = ShortArray(n)
        var z = 0f
        repeat(n) { i ->
            val t = i.toFloat() / n; val wn = Random.nextFloat() * 2f - 1f; val fc = 0.1f + 0.6f * t
            // The envelope t(1−t)·4 is zero at both ends and reaches 1 at the midpoint.
            z += fc * (wn - z); val env = (t * (1f - t) * 4f); buf[i] = toSample(z * env * 0.5f)
        }
        playMono(buf, pan = 0f, volume = 0.82f)
    }

    fun playGuidanceCue(type: String, intensity: String = "medium") {
        // These calls pass no pan, so every guidance cue is centered. "charge" forces low
        // intensity at a lower volume, "wall" and "boundary" ignore intensity, and unknown types
        // fall back to the ready chime.
        when (type) {
            "recenter" -> playMono(generateObjectiveBeacon(intensity), volume = 0.82f)
            "objective", "charge" -> playMono(generateObjectiveBeacon(if (type == "charge") "low" else intensity), volume = if (type == "charge") 0.6f else 0.82f)
            "wall", "boundary" -> playMono(generateDangerPulse("low"), volume = 0.5f)
            "danger" -> playMono(generateDangerPulse(intensity), volume = 0.82f)
            "discovery" -> playMono(generateDiscoverySparkle(intensity), volume = 0.76f)
            "spellcast" -> playTransitionWhoosh()
            "ready" -> playReadyChime()
            "confirm" -> playTap()
            else -> playReadyChime()
        }
    }

    fun playSpatialCue(sound: String, direction: String, distance: String, purpose: String? = null) {
        val resolvedPurpose = purpose ?: defaultPurpose(sound)
        val cue = generateSpatialCue(resolvedPurpose, distance)
        // Distant or rear cues are muffled with a one-pole low-pass filter.
        val shaped = if (distance == "far" || direction == "behind") {
            var low = 0f
            // Each output is a weighted mix of the previous output and the input, so it stays
            // within the input's Short range and toShort cannot wrap.
            ShortArray(cue.size) { index -> low += 0.22f * (cue[index] - low); low.toInt().toShort() }
        } else cue
        playMono(shaped, pan = panForDirection(direction), volume = volumeForDistance(distance))
    }

    private fun generateObjectiveBeacon(intensity: String): ShortArray {
        val n = (SR * 0.42).toInt(); val buf = ShortArray(n); val scale = intensityScale(intensity)
        // The two pulses span 0–0.12 s and 0.18–0.34 s, so the 0.42 s buffer ends with about 80 ms
        // of silence.
        val pulses = listOf(Triple(640.0, 0.0, 0.12), Triple(880.0, 0.18, 0.16))
        repeat(n) { i ->
            val t = i.toDouble() / SR
            var s = 0.0
            pulses.forEach { (freq, start, dur) ->
                if (t >= start && t < start + dur) {
                    val local = (t - start) / dur
                    val env = if (local < 0.08) local / 0.08 else exp(-5.0 * (local - 0.08))
                    s += sin(2.0 * PI * freq * t) * env * 0.28 * scale
                }
            }
            buf[i] = toSample(s.toFloat())
        }
        return buf
    }

    private fun generateDangerPulse(intensity: String): ShortArray {
        val n = (SR * 0.5).toInt(); val buf = ShortArray(n); val scale = intensityScale(intensity)
        repeat(n) { i ->
            val t = i.toDouble() / SR
            val core = sin(2.0 * PI * 72.0 * t)
            val edge = sin(2.0 * PI * 144.0 * t)
            // The half-wave rectified 3.4 Hz gate, with a period of about 0.294 s, lets through
            // two bursts in 0.5 s: 0–0.147 s and 0.294–0.441 s.
            val gate = max(0.0, sin(2.0 * PI * 3.4 * t))
            // The peak is bounded by (0.55+0.18)·0.34·1.18 ≈ 0.29 at high intensity.
            buf[i] = toSample((((0.55 * core) + (0.18 * edge)).toFloat()) * gate.toFloat() * (0.34f * scale))
        }
        return buf
    }

    private fun generateDiscoverySparkle(intensity: String): ShortArray {
        val n = (SR * 0.36).toInt(); val buf = ShortArray(n); val scale = intensityScale(intensity)
        repeat(n) { i ->
            val t = i.toDouble() / SR
            val shimmer = sin(2.0 * PI * 980.0 * t)
            // A 1480 Hz tone amplitude-modulated by a 6 Hz sine.
            val veil = sin(2.0 * PI * 1480.0 * t) * sin(2.0 * PI * 6.0 * t)
            val env = exp(-4.8 * t)
            buf[i] = toSample((((0.18 * shimmer) + (0.12 * veil)) * env * scale).toFloat())
        }
        return buf
    }

    /**
     * Objective beacons are high unless far, hazards are high only when near, and unknown purposes
     * get a low sparkle.
     */
    private fun generateSpatialCue(purpose: String, distance: String): ShortArray = when (purpose) {
        "objective", "companion", "orientation" -> generateObjectiveBeacon(if (distance == "far") "medium" else "high")
        "hazard" -> generateDangerPulse(if (distance == "near") "high" else "medium")
        "interest" -> generateDiscoverySparkle(if (distance == "near") "medium" else "low")
        else -> generateDiscoverySparkle("low")
    }

    private fun panForDirection(direction: String): Float = when (direction) {
        "left" -> -0.82f
        "right" -> 0.82f
        else -> 0f
    }

    private fun volumeForDistance(distance: String): Float = when (distance) {
        "near" -> 0.90f
        "far" -> 0.56f
        else -> 0.72f
    }

    private fun intensityScale(intensity: String): Float = when (intensity) {
        "high" -> 1.18f
        "low" -> 0.82f
        else -> 1f
    }

    /**
     * Unknown sound names map to "orientation", which generateSpatialCue plays as a beacon.
     */
    private fun defaultPurpose(sound: String): String = when (sound) {
        "beacon", "bell", "guiding_chime" -> "objective"
        "warning", "crack", "danger" -> "hazard"
        "air", "water", "whisper" -> "interest"
        else -> "orientation"
    }

    private fun playMono(buf: ShortArray, pan: Float = 0f, volume: Float = 1f) {
        // The cue is dropped only when "sound_effects" is explicitly false; with no preferences or
        // no stored key, it plays.
        if (preferences?.getBoolean("sound_effects", true) == false) return
        val spatial = preferences?.getBoolean("spatial_audio", true) != false
        player.play(SpatialCueRenderer.render(buf, pan, volume, spatial))
    }
    /**
     * Values outside −1..1 saturate instead of wrapping; for example, 1.2 gives 39320, which is
     * clamped to 32767.
     */
    private fun toSample(value: Float): Short = (Short.MAX_VALUE * value).toInt().coerceIn(-32768, 32767).toShort()
}
