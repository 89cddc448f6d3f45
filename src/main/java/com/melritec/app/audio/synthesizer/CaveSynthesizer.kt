/*
 * Generates a cave ambience: a low sine hum plus occasional decaying sine drips, fed through two
 * recirculating delay lines of different lengths. render snapshots the volatile intensity once per
 * buffer. All oscillator, drip and delay state persists in fields, so the sound continues across
 * calls.
 */
package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.AudioConstants
import com.melritec.app.audio.core.clamped
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * 洞穴音效合成器 — 深邃回响的低频嗡鸣 + 稀疏的水滴声 + 双延迟线回声网络。
 *
 * 核心设计：
 * - 低频正弦波基底 → 营造洞穴深处的压迫感
 * - 稀疏的水滴尖峰 → 用指数衰减的高频正弦瞬态模拟
 * - 双延迟线 —— 两条不同长度的延迟产生空间回声，增强洞穴宽广感
 * - 强度 → 水滴间隔缩短、回响增强
 */
class CaveSynthesizer : AudioSynthesizer {

    override val tag = "cave"

    override var isPlaying = false
    @Volatile private var intensity = 0.5f

    // ---- 低频嗡鸣 ----
    private var oscPhase = 0.0

    // ---- 水滴瞬态 ----
    private var dripFreq = 1200f
    private var dripPhase = 0.0
    private var dripAmplitude = 0f
    private var dripDecayRate = 0f
    /**
     * Countdown to the next drip; it only runs while intensity exceeds 0.4.
     */
    private var samplesUntilDrip = 22050

    // ---- 第一回声路径 ----
    private val delayLengthSamples = 5292  // ~120ms
    private val delayLine = FloatArray(delayLengthSamples)
    private var delayWritePos = 0
    private val delayFeedback = 0.45f

    // ---- 双触点延迟（第二回声路径）----
    private val delay2LengthSamples = 3219  // ~73ms
    private val delayLine2 = FloatArray(delay2LengthSamples)
    private var delay2WritePos = 0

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
        val curIntensity = intensity

        for (i in 0 until frames) {
            // ========== 低频嗡鸣 ==========
            // 强度高时频率稍高，幅度稍大
            val oscFreq = 60.0 + curIntensity * 60.0  // 60Hz (低) → 120Hz (高)
            val oscAmp = 0.2f + curIntensity * 0.2f
            val oscSample = sin(oscPhase * (2.0 * PI)).toFloat() * oscAmp
            // At intensity 0.5 the hum is 90 Hz at amplitude 0.3; phase is kept in cycles and
            // wrapped into 0..1.
            oscPhase += oscFreq / sr
            if (oscPhase >= 1.0) oscPhase -= 1.0

            // ========== 水滴瞬态 ==========
            var dripSample = 0f
            val dripThreshold = 0.4f  // intensity > 0.4 才开始有水滴

            // At or below the threshold this whole block is skipped, so no drip starts, the
            // countdown pauses and a ringing drip is held until intensity rises again.
            if (curIntensity > dripThreshold) {
                if (samplesUntilDrip <= 0) {
                    // ---- 生成新水滴 ----
                    dripFreq = 800f + Random.nextFloat() * 1600f
                    val dripAmp = 0.1f + Random.nextFloat() * 0.2f
                    dripAmplitude = dripAmp * curIntensity * 0.5f
                    // A per-sample decay fraction of 1/(T·rate), for a random T of 50 to 120 ms,
                    // brings the drip to about 1/e after T.
                    dripDecayRate = 1f / ((50f + Random.nextFloat() * 70f) / 1000f * sr.toFloat())
                    dripPhase = 0.0

                    // ---- 下次水滴时间 ----
                    val baseInterval = 1f + Random.nextFloat() * 4f
                    val intensityFactor = maxOf(curIntensity, 0.1f)
                    // 1 to 5 seconds divided by intensity; at 0.5, drips are 2 to 10 seconds
                    // apart.
                    samplesUntilDrip = ((baseInterval / intensityFactor) * sr.toFloat()).toInt()
                }

                // 渲染水滴
                if (dripAmplitude > 0.001f) {
                    dripSample = sin(dripPhase.toFloat() * 2f * PI.toFloat()) * dripAmplitude
                    dripPhase += dripFreq / sr
                    dripAmplitude -= dripAmplitude * dripDecayRate
                }

                samplesUntilDrip--
            }

            // ========== 合成输入 ==========
            val dry = oscSample + dripSample

            // ========== 双延迟线 ==========
            // 从两个延迟线读取并混合，产生宽阔的空间感
            val readPos1 = (delayWritePos - delayLengthSamples + delayLine.size) % delayLine.size
            val readPos2 = (delay2WritePos - delay2LengthSamples + delayLine2.size) % delayLine2.size

            val delayed1 = delayLine[readPos1]
            val delayed2 = delayLine2[readPos2]

            // 延迟信号混合
            val wet = (delayed1 + delayed2) * 0.3f

            // 反馈写入 + 输入混合
            val wetMix = 0.35f + 0.15f * curIntensity  // 强度越高，回响越重
            // At intensity 0.5 the wet weight is 0.425 and the dry weight 0.575; at 1 both are
            // 0.5.
            val dryWeight = 1f - wetMix

            delayLine[delayWritePos] = dry + delayed1 * delayFeedback
            // Feedback below 1 makes echoes fade: 0.45 per pass on the first line, 0.315 on the
            // second.
            delayLine2[delay2WritePos] = dry + delayed2 * delayFeedback * 0.7f

            delayWritePos = (delayWritePos + 1) % delayLine.size
            delay2WritePos = (delay2WritePos + 1) % delayLine2.size

            buffer[i] = dryWeight * dry + wetMix * wet
        }
    }
}
