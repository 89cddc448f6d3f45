/*
 * Tests the narrator player, the two sound synthesizers and the spatial cue renderer under
 * Robolectric. HeldTts replaces the speech engine shadow: it records what is spoken and holds each
 * utterance id until the test ends it through finish(), so a test controls exactly when each
 * sentence completes.
 */
package com.melritec.app.audio

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.audio.scene.SpatialCueRenderer
import com.melritec.app.audio.scene.StreamingNarratorPlayer
import com.melritec.app.audio.synthesizer.ForestSynthesizer
import com.melritec.app.audio.synthesizer.RainSynthesizer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Robolectric's engine ends each utterance on its own; this one holds them until the test ends them. */
@Implements(TextToSpeech::class)
class HeldTts : ShadowTextToSpeech() {
    /**
     * Records the text and holds the id but never reports completion itself; it returns SUCCESS so
     * the player treats the sentence as queued.
     */
    @Implementation
    public override fun speak(text: CharSequence?, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        spoken += text.toString(); utteranceId?.let { held += it }
        return TextToSpeech.SUCCESS
    }

    companion object {
        val spoken = mutableListOf<String>()
        val held = mutableListOf<String>()
        fun reset() { spoken.clear(); held.clear() }
        /**
         * Drops the given ids, by default all that are held, and calls onDone for each on the
         * listener of the latest instance.
         */
        fun finish(ids: List<String> = held.toList()) {
            held.removeAll(ids)
            val listener = shadowOf(getLastTextToSpeechInstance()).utteranceProgressListener
            ids.forEach { listener?.onDone(it) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldTts::class])
class AudioTest {
    /**
     * Ends the utterances, then idles the main looper so callbacks the player posts in response
     * run before the next assertion.
     */
    private fun end(ids: List<String> = HeldTts.held.toList()) { HeldTts.finish(ids); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun narratorCompletesOnceAfterEndSignalAndEverySentence() {
        HeldTts.reset()
        val player = StreamingNarratorPlayer(TextToSpeech(ApplicationProvider.getApplicationContext()) {})
        var done = 0
        player.beginTurn()
        // Only the first sentence is spoken until it ends; then the second follows.
        player.enqueueSentence("一。", 0); player.enqueueSentence("二。", 1)
        assertEquals(listOf("一。"), HeldTts.spoken)
        end(); assertEquals(listOf("一。", "二。"), HeldTts.spoken)
        end(); assertEquals(0, done)
        // After every sentence has ended, setting the done callback fires it at once; setting it a
        // second time does not fire it again.
        player.setStreamingDoneCallback { done++ }
        player.setStreamingDoneCallback { done++ }
        assertEquals(1, done)

        player.beginTurn(); player.enqueueSentence("三。", 0)
        // Utterance ids from a turn that a later beginTurn replaced.
        val stale = HeldTts.held.toList()
        player.beginTurn(); player.enqueueSentence("四。", 0); player.enqueueSentence("五。", 1)
        player.setStreamingDoneCallback { done++ }
        // Ending the stale ids must neither complete the new turn nor move past 四。.
        end(stale); assertEquals(1, done); assertEquals("四。", HeldTts.spoken.last())
        // Changing the speed speaks the current sentence again.
        player.setPlaybackSpeed(1.5f); assertEquals(listOf("四。", "四。"), HeldTts.spoken.takeLast(2))
        end(); end(); assertEquals(2, done)
        // Gives the media shadow a 100 ms clip with no preparation delay, so a one-second idle is
        // enough for playback to finish and call its callback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cdn.example/a.mp3"), ShadowMediaPlayer.MediaInfo(100, 0))
        player.playCachedAudio("https://cdn.example/a.mp3", { done++ })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); assertEquals(3, done)

        // After stopAll, neither queued nor full-text speech reaches the engine.
        player.stopAll(); player.enqueueSentence("六。", 0); player.speakFullText("七。")
        assertEquals("五。", HeldTts.spoken.last())
    }

    @Test
    fun rainSynthesizerSoundsOnlyWhilePlayingAndClampsIntensity() {
        val rain = RainSynthesizer()
        val buffer = FloatArray(4410) { 1f }
        // Before start the renderer writes silence over a buffer filled with ones.
        rain.render(buffer, buffer.size); assertTrue(buffer.all { it == 0f })
        rain.start(5f)
        rain.render(buffer, buffer.size)
        // Even with intensity 5 every sample must stay within 1.1 in magnitude.
        assertTrue(buffer.any { it != 0f } && buffer.all { kotlin.math.abs(it) <= 0.3f + 0.8f })
        rain.setIntensity(-1f); rain.stop()
        rain.render(buffer, buffer.size); assertTrue(buffer.all { it == 0f })
    }

    @Test
    fun forestChirpEventPlaysItsLastNoteToTheEnd() {
        // Reads private fields through reflection to follow a chirp event.
        val forest = ForestSynthesizer().apply { start(1f) }
        val field = { name: String -> ReflectionHelpers.getField<Int>(forest, name) }
        // Renders one sample at a time until a chirp event begins, then until it has no notes
        // left.
        while (field("notesRemaining") == 0) forest.render(FloatArray(1), 1)
        while (field("notesRemaining") > 0) forest.render(FloatArray(1), 1)
        forest.render(FloatArray(7000), 7000)
        // After 7000 more samples, elapsed must equal duration, meaning the last note was played
        // to its end.
        assertEquals(field("chirpDuration"), field("chirpElapsed"))
    }

    @Test
    fun spatialCueRendererPansDelaysAndMutesFarEar() {
        val mono = ShortArray(100) { 1000 }
        val left = SpatialCueRenderer.render(mono, -1f, 0.5f, true)
        // Pan -1 with gain 0.5 gives interleaved stereo 28 frames longer than the input, with the
        // left channel at 500 and the right muted.
        assertEquals((100 + 28) * 2, left.size)
        assertTrue((0 until 100).all { left[it * 2] == 500.toShort() && left[it * 2 + 1] == 0.toShort() })
        // Pan 0.5 adds 14 frames; the right channel starts first while the left begins at 0 and
        // stays quieter.
        val right = SpatialCueRenderer.render(mono, 0.5f, 1f, true)
        assertEquals((100 + 14) * 2, right.size)
        assertEquals(0, right[0].toInt()); assertTrue(right[1] > 900 && right[99 * 2 + 1] > right[99 * 2])
        // With the flag false there is no delay, and both channels carry 707.
        val flat = SpatialCueRenderer.render(mono, -1f, 1f, false)
        assertEquals(200, flat.size)
        assertTrue((0 until 100).all { flat[it * 2] == flat[it * 2 + 1] && flat[it * 2] == 707.toShort() })
        // A full-scale sample with gain 3 must stop at Short.MAX_VALUE instead of overflowing.
        assertEquals(Short.MAX_VALUE, SpatialCueRenderer.render(ShortArray(1) { Short.MAX_VALUE }, 0f, 3f, true)[0])
    }
}
