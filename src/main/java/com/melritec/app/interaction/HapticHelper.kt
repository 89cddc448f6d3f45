/*
 * Plays short haptic cues on a vibrator that init must set up first; until init runs, every cue
 * silently does nothing. Each named cue describes one pattern in two forms and passes both to
 * effect: primitives with per-primitive scales, and a waveform of timings with matching
 * amplitudes. On each call, effect reads an on/off switch and a strength from the "reading"
 * preferences. It then plays a composition, a strength-scaled amplitude waveform, or a fixed
 * rhythm, depending on what the device supports. The vibrator, the preferences and ink's throttle
 * timestamp are shared singleton state across all calls.
 */
package com.melritec.app.interaction

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object HapticHelper {
    /**
     * Null until init runs, so effect returns early and cancel does nothing.
     */
    private var vibrator: Vibrator? = null
    /**
     * Time of the last accepted ink tick in milliseconds since boot, from elapsedRealtime.
     */
    private var lastInk = 0L
    /**
     * Read again on every effect call, so a changed switch or strength applies to the next cue
     * without calling init again.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Preferences come from the application context, and the vibrator from the given context.
     */
    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("reading", Context.MODE_PRIVATE)
        // On API 31 and above the default vibrator comes from VibratorManager; older levels use
        // the deprecated vibrator service.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * Returns user-facing text for three cases: no usable vibrator (which includes before init),
     * amplitude control, or rhythm-only feedback.
     */
    fun capability(): String {
        val target = vibrator
        return when {
            target == null || !target.hasVibrator() -> "当前设备没有可用的振动器"
            target.hasAmplitudeControl() -> "支持强弱触觉，可在下方试一下手感"
            else -> "当前设备使用节奏触觉反馈"
        }
    }

    /**
     * A single soft tick; gestureBuffered and narrativeSkipped reuse it unchanged.
     */
    fun navigation() {
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(0.45f),
            timings = longArrayOf(0, 12),
            amplitudes = intArrayOf(0, 75)
        )
    }
    fun gestureBuffered() = navigation()
    /**
     * In every cue, scales has one entry per primitive, and each amplitude pairs with the timing
     * at the same index. Both waveform arrays must stay the same length for createWaveform.
     */
    fun sceneTransition() {
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(0.65f, 0.30f),
            timings = longArrayOf(0, 18, 35, 12),
            amplitudes = intArrayOf(0, 150, 0, 70)
        )
    }
    fun actionPrompt() {
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_TICK, VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(0.35f, 0.60f),
            timings = longArrayOf(0, 10, 55, 15),
            amplitudes = intArrayOf(0, 65, 0, 115)
        )
    }
    fun narrativeSkipped() = navigation()
    fun boundary() {
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_THUD, VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(0.65f, 0.30f),
            timings = longArrayOf(0, 25, 35, 14),
            amplitudes = intArrayOf(0, 145, 0, 70)
        )
    }
    /**
     * A ramp: amplitudes climb from 30 to 130 over back-to-back 28 ms segments, then drop to a
     * lighter 18 ms tail.
     */
    fun charge() {
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_SLOW_RISE, VibrationEffect.Composition.PRIMITIVE_QUICK_RISE),
            scales = floatArrayOf(0.30f, 0.65f),
            timings = longArrayOf(0, 28, 28, 28, 28, 18),
            amplitudes = intArrayOf(0, 30, 55, 90, 130, 50)
        )
    }
    fun cast() {
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, VibrationEffect.Composition.PRIMITIVE_THUD, VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(0.70f, 0.90f, 0.35f),
            timings = longArrayOf(0, 25, 18, 30, 45, 16),
            amplitudes = intArrayOf(0, 90, 140, 210, 0, 85)
        )
    }
    /**
     * Only "strong" and "weak" have their own patterns; any other outcome, including a misspelled
     * one, plays boundary.
     */
    fun ritualResult(outcome: String) = when (outcome) {
        "strong" -> effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_SLOW_RISE, VibrationEffect.Composition.PRIMITIVE_THUD, VibrationEffect.Composition.PRIMITIVE_CLICK),
            scales = floatArrayOf(0.55f, 0.95f, 0.60f),
            timings = longArrayOf(0, 30, 20, 45, 80, 25),
            amplitudes = intArrayOf(0, 70, 110, 210, 0, 110)
        )
        "weak" -> effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_TICK, VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(0.30f, 0.40f, 0.15f),
            timings = longArrayOf(0, 12, 90, 18, 65, 8),
            amplitudes = intArrayOf(0, 65, 0, 90, 0, 35)
        )
        else -> boundary()
    }

    fun ink(pressure: Float = 0.5f) {
        // Calls within 110 ms of the last accepted tick are dropped, so a fast stroke yields at
        // most about nine ticks a second.
        val now = SystemClock.elapsedRealtime()
        if (now - lastInk < 110) return
        lastInk = now
        // Pressure is clamped to 0..1, giving a base scale from 0.12 to 0.34; pressure 0.5 gives
        // 0.23, which the composition path multiplies by user strength (0.23 × 0.65 ≈ 0.15).
        val strength = (0.12f + pressure.coerceIn(0f, 1f) * 0.22f)
        effect(
            primitives = intArrayOf(VibrationEffect.Composition.PRIMITIVE_TICK),
            scales = floatArrayOf(strength),
            timings = longArrayOf(0, 8),
            amplitudes = intArrayOf(0, 45)
        )
    }

    /**
     * The Elvis operator to Unit keeps the return type Unit when init has not run.
     */
    fun cancel() = vibrator?.cancel() ?: Unit

    // Prefers composed primitives; otherwise falls back to an amplitude waveform or a fixed rhythm.
    private fun effect(primitives: IntArray, scales: FloatArray, timings: LongArray, amplitudes: IntArray) {
        // Before init, prefs is null, so haptics count as enabled and strength defaults to 0.65.
        val prefs = preferences
        if (prefs != null && !prefs.getBoolean("haptics", true)) return
        val target = vibrator ?: return
        if (!target.hasVibrator()) return
        // A missing or non-finite stored value falls back to 0.65; any other value is clamped to
        // 0.20..1, so the stored strength alone never mutes a cue.
        val strength = prefs?.getFloat("haptic_strength", 0.65f)?.takeIf { it.isFinite() }?.coerceIn(0.20f, 1f) ?: 0.65f
        // Composition needs API 31 or above and support for every listed primitive; a single
        // unsupported primitive sends the whole cue to the waveform paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            target.arePrimitivesSupported(*primitives).all { it }) {
            val composition = VibrationEffect.startComposition()
            // The first primitive starts at once and each later one follows 25 ms after the
            // previous; for example, cast's thud plays at 0.90 × 0.65 = 0.585.
            primitives.forEachIndexed { index, primitive ->
                composition.addPrimitive(
                    primitive,
                    (scales[index] * strength).coerceIn(0f, 1f),
                    if (index == 0) 0 else 25
                )
            }
            target.vibrate(composition.compose())
            return
        }
        // Each nonzero amplitude is scaled by strength, for example 150 × 0.65 = 97.5, which
        // becomes 97. Zeros stay pauses, and the 1..255 clamp stops a tiny product from turning
        // into silence. Repeat index -1 plays the waveform once.
        if (target.hasAmplitudeControl()) {
            val scaled = amplitudes.map { amplitude ->
                if (amplitude == 0) 0 else (amplitude * strength).toInt().coerceIn(1, 255)
            }.toIntArray()
            target.vibrate(
                VibrationEffect.createWaveform(
                    timings,
                    scaled,
                    -1
                )
            )
        } else {
            // Without amplitude control, strength is not applied: cues with several primitives
            // become two fixed pulses, and single-primitive cues become one 12 ms pulse.
            target.vibrate(
                VibrationEffect.createWaveform(
                    if (primitives.size > 1) longArrayOf(0, 15, 45, 12) else longArrayOf(0, 12),
                    -1
                )
            )
        }
    }
}
