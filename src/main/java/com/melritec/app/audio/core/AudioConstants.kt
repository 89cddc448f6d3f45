/*
 * Fixed audio sizes and timings for the engine: a 44.1 kHz rate, 512-frame mix blocks, and pool,
 * cache and crossfade limits.
 */
package com.melritec.app.audio.core

/** Shared audio-engine sizing and cadence constants. */
internal object AudioConstants {
    const val SAMPLE_RATE = 44_100
    const val CROSSFADE_DURATION_MS = 1_500L
    const val MEMORY_CACHE_COUNT = 5
    const val DISK_CACHE_LIMIT = 50 * 1024 * 1024 // 50 MiB
    const val MAX_POOL_SIZE = 12
    const val MAX_CONCURRENT_SYNTHESIZERS = 4
    const val BUFFER_FRAMES = 512
}

internal fun Float.clamped(min: Float, max: Float): Float = coerceIn(min, max)
