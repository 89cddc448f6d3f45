/*
 * Synthesizes ambient sound one 44100 Hz sample per call. Four struck voices at fixed pitches each
 * re-strike at random intervals and are written to out[0..3], while slowly modulated filtered
 * noise goes to out[4]. The fixed seed makes every instance produce the same sequence.
 */
package com.melritec.app.exploration

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

class MarketTexture {
    private var seed = 19273L
    private val next = doubleArrayOf(5.0, 11.0, 17.0, 23.0)
    private val struck = DoubleArray(4) { -100.0 }
    private val strength = DoubleArray(4)
    private var low = 0.0
    private var lower = 0.0
    private var time = 0.0

    // 32-bit linear congruential generator, returns a value in [0, 1)
    private fun random(): Double {
        seed = (1664525 * seed + 1013904223) and 0xffffffffL
        return seed / 4_294_967_296.0
    }

    fun sample(out: DoubleArray) {
        time += 1.0 / 44100
        val noise = random() * 2 - 1
        // These are two one-pole low-pass filters, and lower is much smoother.
        low += (noise - low) * 0.018
        lower += (noise - lower) * 0.003
        for (i in 0 until 4) {
            if (time >= next[i]) {
                struck[i] = time
                strength[i] = 0.55 + random() * 0.35
                // Voice 3 waits 24–48 s between strikes and the others 12–32 s.
                next[i] = time + if (i == 3) 24 + random() * 24 else 12 + random() * 20
            }
            val age = time - struck[i]
            val decay = when (i) { 0 -> 9.0; 1 -> 12.0; 2 -> 2.6; else -> 1.3 }
            // This ramp reaches 0.99 after about ln(100)/45 ≈ 0.1 s.
            val attack = 1 - exp(-age * 45)
            val frequency = when (i) { 0 -> 96.0; 1 -> 730.0; 2 -> 520.0; else -> 156.0 }
            val body = (sin(2 * PI * frequency * age) * .5 +
                    sin(2 * PI * frequency * 1.473 * age) * .23 +
                    sin(2 * PI * frequency * 2.091 * age) * .12)
            // Each voice is forced to zero once ten seconds have passed since its strike.
            out[i] = if (age > 10) 0.0 else exp(-age * decay) * attack * body * strength[i]
        }
        // The noise gain drifts around 0.65, by at most ±0.25.
        out[4] = (low * .7 + lower * .3) * (sin(time * .37) * .15 + .65 + sin(time * .19) * .1)
    }
}
