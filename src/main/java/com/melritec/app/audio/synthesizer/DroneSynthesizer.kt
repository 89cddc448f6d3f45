/*
 * Produces a drone from an 80 Hz sine and up to three of its harmonics, slowly swelled by a sine
 * LFO. Intensity is read once per render call and sets which harmonics sound, the LFO depth and
 * the volume, so these stay fixed within a buffer. Phases persist in fields, measured in cycles,
 * so the waveform continues across buffers.
 */
package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.AudioConstants
import com.melritec.app.audio.core.clamped
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * 持续嗡鸣（drone）音效合成器 — 多谐波叠加 + LFO 调幅。
 *
 * 核心设计：
 * - 4 个正弦谐波 (基频 × 1, ×2, ×3, ×4)
 * - 根据 intensity 渐进开启/关闭谐波 → 强度越大谐波越密
 * - LFO 调幅 → 缓慢的周期性起伏
 */
class DroneSynthesizer : AudioSynthesizer {

    override val tag = "drone"

    override var isPlaying = false
    @Volatile private var intensity = 0.5f

    // ---- 谐波相位 ----
    private var phase1 = 0.0   // 基频 ~80Hz
    private var phase2 = 0.0   // 二次谐波 ~160Hz
    private var phase3 = 0.0   // 三次谐波 ~240Hz
    private var phase4 = 0.0   // 四次谐波 ~320Hz

    // ---- LFO ----
    private var lfoPhase = 0.0
    private val lfoFreq = 0.05  // 0.05Hz ≈ 20 秒一个周期

    override fun setIntensity(intensity: Float) {
        this.intensity = intensity.clamped(0f, 1f)
    }

    override fun start(intensity: Float) {
        this.intensity = intensity.clamped(0f, 1f)
        isPlaying = true
    }

    override fun stop(fadeDurationMs: Long) {
        isPlaying = false
    }

    override fun render(buffer: FloatArray, frames: Int) {
        if (!isPlaying) {
            buffer.fill(0f)
            return
        }

        val sr = AudioConstants.SAMPLE_RATE.toDouble()
        val intensity = this.intensity

        // ---- 谐波开关（渐进激活） ----
        val h2 = if (intensity > 0.1f) 0.6f else 0f
        val h3 = if (intensity > 0.3f) 0.3f * min((intensity - 0.3f) / 0.4f, 1f) else 0f
        val h4 = if (intensity > 0.7f) 0.15f * min((intensity - 0.7f) / 0.3f, 1f) else 0f

        // ---- LFO 深度（强度越大，颤动越剧烈） ----
        val lfoDepth = 0.15f + 0.15f * intensity

        // ---- 合成循环 ----
        for (i in 0 until frames) {
            val baseFreq = 80.0  // 固定基频，简化实现

            // 四个正弦谐波叠加
            val harmonic1 = sin(phase1 * (2.0 * PI)).toFloat()
            val harmonic2 = sin(phase2 * (2.0 * PI)).toFloat() * h2
            val harmonic3 = sin(phase3 * (2.0 * PI)).toFloat() * h3
            val harmonic4 = sin(phase4 * (2.0 * PI)).toFloat() * h4

            // LFO 调幅
            val lfoValue = sin(lfoPhase * (2.0 * PI))
            // Maps the LFO sine to 0..1, so the multiplier swings between 1 − depth and 1; at
            // intensity 0.5 that is 0.775 to 1.
            val lfoMultiplier = 1f - lfoDepth + (lfoValue.toFloat() * 0.5f + 0.5f) * lfoDepth

            // 混合输出
            val mixed = (harmonic1 + harmonic2 + harmonic3 + harmonic4) * 0.25f * lfoMultiplier
            val volume = 0.3f + 0.5f * intensity
            buffer[i] = mixed * volume

            // 推进相位
            phase1 += baseFreq / sr
            phase2 += (baseFreq * 2.0) / sr
            phase3 += (baseFreq * 3.0) / sr
            phase4 += (baseFreq * 4.0) / sr
            lfoPhase += lfoFreq / sr

            if (phase1 >= 1.0) phase1 -= 1.0
            if (phase2 >= 1.0) phase2 -= 1.0
            if (phase3 >= 1.0) phase3 -= 1.0
            if (phase4 >= 1.0) phase4 -= 1.0
            if (lfoPhase >= 1.0) lfoPhase -= 1.0
        }
    }
}
