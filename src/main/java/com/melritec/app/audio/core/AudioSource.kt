package com.melritec.app.audio.core

/** A source renders mono PCM-float samples into the caller's buffer. */
interface AudioSource {
    /** Writes [frames] samples into [buffer]. */
    fun render(buffer: FloatArray, frames: Int)
}
