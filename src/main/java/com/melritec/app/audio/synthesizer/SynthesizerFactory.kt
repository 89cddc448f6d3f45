package com.melritec.app.audio.synthesizer

/**
 * Factory for creating [AudioSynthesizer] instances by ambience tag.
 *
 * Use [create] to obtain a fresh synthesizer for the given tag, or `null`
 * when no pure-code implementation exists for that tag.
 */
object SynthesizerFactory {

    /**
     * Creates a new [AudioSynthesizer] instance for the given ambience tag.
     *
     * Supported tags:
     * - `"fire"` - [FireSynthesizer]
     * - `"wind"` - [WindSynthesizer]
     * - `"rain"` - [RainSynthesizer]
     * - `"forest"` - [ForestSynthesizer]
     * - `"water_drop"` - [WaterDropSynthesizer]
     * - `"cave"` - [CaveSynthesizer]
     * - `"drone"` - [DroneSynthesizer]
     *
     * @param tag the ambience identifier
     * @return a fresh [AudioSynthesizer], or `null` if no synth exists for [tag]
     */
    fun create(tag: String): AudioSynthesizer? = when (tag) {
        "fire" -> FireSynthesizer()
        "wind" -> WindSynthesizer()
        "rain" -> RainSynthesizer()
        "forest" -> ForestSynthesizer()
        "water_drop" -> WaterDropSynthesizer()
        "cave" -> CaveSynthesizer()
        "drone" -> DroneSynthesizer()
        else -> null
    }
}
