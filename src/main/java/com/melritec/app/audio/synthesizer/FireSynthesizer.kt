/*
 * Synthesises fire by shaping white noise into pink noise, low-passing it with a second-order
 * filter and adding randomly timed decaying sine crackles. render snapshots the volatile intensity
 * once per buffer; intensity sets the cutoff, the noise volume, crackle loudness and crackle rate.
 * Noise, filter and crackle state persist in fields, so the sound continues across calls.
 */
package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.AudioConstants
import com.melritec.app.audio.core.clamped
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 火焰音效合成器 — 粉红噪音 + 随机爆裂尖峰。
 *
 * 核心设计：
 * - 通过多级滤波白噪音生成粉红噪音（低频成分更多）
 * - 通过二阶低通滤波器调节噪音亮度
 * - 随机生成短暂的衰减正弦爆裂（模拟柴火爆裂）
 * - 强度越高 → 持续噪音越大、爆裂越频繁越剧烈
 */
class FireSynthesizer : AudioSynthesizer {

    override val tag = "fire"

    override var isPlaying = false
    @Volatile private var intensity = 0.5f

    // ---- 粉红噪音状态 ----
    private var pinkB0 = 0f
    private var pinkB1 = 0f
    private var pinkB2 = 0f
    private var pinkB3 = 0f
    private var pinkB4 = 0f
    private var pinkB5 = 0f
    private var pinkB6 = 0f

    // ---- 二阶低通滤波器状态 ----
    private var lpY1 = 0f
    private var lpY2 = 0f
    private var lpX1 = 0f
    private var lpX2 = 0f

    // ---- 爆裂脉冲状态 ----
    private var crackleAmplitude = 0f
    private var cracklePhase = 0.0
    private var crackleFreq = 4000f
    /**
     * Starts at zero, so the first rendered sample triggers a crackle.
     */
    private var samplesUntilCrackle = 0
    private var crackleDecay = 0.05f  // 瞬态衰减时间（秒）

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

        val sr = AudioConstants.SAMPLE_RATE.toFloat()
        val intensity = this.intensity

        for (i in 0 until frames) {
            // ========== 1. 粉红噪音 ==========
            val white = Random.nextFloat() * 2f - 1f

            pinkB0 = 0.99886f * pinkB0 + white * 0.0555179f
            pinkB1 = 0.99332f * pinkB1 + white * 0.0750759f
            pinkB2 = 0.969f * pinkB2 + white * 0.153852f
            pinkB3 = 0.8665f * pinkB3 + white * 0.3104856f
            pinkB4 = 0.55f * pinkB4 + white * 0.5329522f
            pinkB5 = -0.7616f * pinkB5 - white * 0.016898f
            val pink = (pinkB0 + pinkB1 + pinkB2 + pinkB3 + pinkB4 + pinkB5 + pinkB6 + white * 0.5362f) * 0.11f
            // Set after the sum, so pink uses the previous sample's white term.
            pinkB6 = white * 0.115926f

            // ========== 2. 二阶低通滤波 ==========
            // 截止频率随强度上升而提高（高强度 = 更亮的噪音）
            val cutoff = 100f + 300f * intensity
            val omega = 2f * PI.toFloat() * cutoff / sr
            val sinOmega = sin(omega)
            val cosOmega = cos(omega)
            val alpha = sinOmega / (2f * 0.707f)  // Q = 0.707

            val a0 = 1f + alpha
            val b0lp = (1f - cosOmega) / 2f / a0
            val b1lp = (1f - cosOmega) / a0
            val b2lp = (1f - cosOmega) / 2f / a0
            val a1lp = -2f * cosOmega / a0
            val a2lp = (1f - alpha) / a0

            // Difference equation: lpX holds the last two inputs and lpY the last two outputs,
            // shifted after use.
            val filtered = b0lp * pink + b1lp * lpX1 + b2lp * lpX2 - a1lp * lpY1 - a2lp * lpY2
            lpX2 = lpX1; lpX1 = pink
            lpY2 = lpY1; lpY1 = filtered

            // ========== 3. 随机爆裂 ==========
            if (samplesUntilCrackle <= 0) {
                // 生成新的爆裂
                crackleFreq = 2000f + Random.nextFloat() * 6000f
                val crackleAmp = 0.2f + Random.nextFloat() * 0.4f
                // Scaled by intensity, so at 0 crackles are still scheduled but silent.
                crackleAmplitude = crackleAmp * intensity

                // 持续时间：瞬态
                crackleDecay = (20f + Random.nextFloat() * 60f) / 1000f  // 20~80ms

                cracklePhase = 0.0

                // 下一次在随机间隔后
                val minInterval = 0.03f   // 30ms
                val maxInterval = 0.20f   // 200ms
                val baseInterval = minInterval + Random.nextFloat() * (maxInterval - minInterval)
                // 强度越高间隔越短
                val intensityFactor = maxOf(intensity, 0.1f)
                // 30 to 200 ms divided by max(intensity, 0.1): at 0.5 crackles come every 60 to
                // 400 ms, and at 0 every 0.3 to 2 seconds.
                samplesUntilCrackle = ((baseInterval / intensityFactor) * sr).toInt()
            }

            // 渲染爆裂脉冲
            val crackleSample = if (crackleAmplitude > 0.001f) {
                val crack = sin(cracklePhase.toFloat() * 2f * PI.toFloat()) * crackleAmplitude
                cracklePhase += crackleFreq / sr
                // 指数衰减
                crackleAmplitude *= (1f - 1f / (crackleDecay * sr))
                crack
            } else {
                0f
            }

            samplesUntilCrackle--

            // ========== 合成输出 ==========
            // 持续噪音 = 粉红噪音滤波后 * 强度系数
            val volume = 0.3f + 0.7f * intensity
            val continuous = filtered * 0.6f * volume

            buffer[i] = continuous + crackleSample
        }
    }
}
