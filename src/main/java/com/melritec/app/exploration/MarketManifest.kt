package com.melritec.app.exploration

/**
 * Contents of assets/nightmarket/manifest.json: the text lines of each event key, and the
 * recording of a key where one exists. A key without audio is spoken by TTS.
 */
data class MarketManifest(
    val events: Map<String, Event> = emptyMap(),
    val audio: Map<String, Audio> = emptyMap(),
) {
    data class Event(val lines: List<Line> = emptyList())
    data class Line(val text: String = "")
    /** file is relative to assets/nightmarket/. */
    data class Audio(val file: String = "")
}
