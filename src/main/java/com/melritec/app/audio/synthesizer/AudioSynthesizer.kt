/*
 * Declares a tagged audio source whose live output can be started, stopped and scaled by an
 * intensity value.
 */
package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.AudioSource

/**
 * 合成器接口 — 能够产生实时音频的合成节点。
 */
interface AudioSynthesizer : AudioSource {

    val tag: String

    var isPlaying: Boolean

    /** 设置合成强度 */
    fun setIntensity(intensity: Float)

    fun start(intensity: Float)

    fun stop(fadeDurationMs: Long = 300L)
}
