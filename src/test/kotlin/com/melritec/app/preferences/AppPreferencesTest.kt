/*
 * Checks that AppPreferences cleans values both when saving and when reading stored preferences
 * directly, and that SpeechSpeed accepts only its listed options.
 */
package com.melritec.app.preferences

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun storedValuesAreSanitised() {
        val preferences = AppPreferences(app)
        assertEquals(ReadingPreferences(), preferences.state.value)
        preferences.update(ReadingPreferences(nickname = "  夜行  ", hapticStrength = 5f, speechSpeed = 1.25f, largeText = true))
        // The nickname is trimmed, haptic strength 5 is capped at 1, and speech speed 1.25, which
        // is not an option, falls back to the default.
        assertEquals(ReadingPreferences(nickname = "夜行", hapticStrength = 1f, largeText = true), preferences.state.value)
        preferences.update(ReadingPreferences(nickname = "   ", hapticStrength = .1f, speechSpeed = 3f))
        // A blank nickname becomes 旅人, strength 0.1 is raised to the floor of 0.2, and 3× is kept
        // because it is an option.
        assertEquals(ReadingPreferences(nickname = "旅人", hapticStrength = .2f, speechSpeed = 3f), preferences.state.value)
        preferences.update(ReadingPreferences(nickname = "  " + "x".repeat(30), hapticStrength = Float.NaN))
        // The nickname is cut to 24 characters after trimming, and a NaN strength falls back to
        // the default.
        assertEquals(ReadingPreferences(nickname = "x".repeat(24)), AppPreferences.read(app))
        app.getSharedPreferences("reading", 0).edit().putFloat("haptic_strength", Float.POSITIVE_INFINITY).putFloat("speech_speed", 2.5f).commit()
        // Reading cleans values too: an infinite strength and an unlisted speed of 2.5 are both
        // replaced by their defaults.
        assertEquals(ReadingPreferences(nickname = "x".repeat(24)), AppPreferences.read(app))
        app.getSharedPreferences("reading", 0).edit().putFloat("haptic_strength", -3f).commit()
        assertEquals(.2f, AppPreferences.read(app).hapticStrength)
    }

    @Test
    fun speechSpeedKnowsOnlyItsOptions() {
        assertEquals(listOf("1×", "1.2×", "1.5×", "2×", "3×"), SpeechSpeed.options.map(SpeechSpeed::label))
        assertEquals(SpeechSpeed.options, SpeechSpeed.options.map(SpeechSpeed::normalize))
        // Any value that is not an option, NaN included, normalises to 1 and is labelled 1×.
        for (odd in listOf(1.25f, 0f, -2f, 4f, Float.NaN)) { assertEquals(1f, SpeechSpeed.normalize(odd)); assertEquals("1×", SpeechSpeed.label(odd)) }
    }
}
