/*
 * Stores reading preferences in a private SharedPreferences file named "reading" and publishes
 * them as a StateFlow. The flow starts from read() at construction. Each update() writes every
 * field, clamping or normalizing some of them, then reads the file back. Observers therefore see
 * the stored, cleaned values rather than the raw argument.
 */
package com.melritec.app.preferences

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppPreferences(app: Application) : AndroidViewModel(app) {
    private val prefs: SharedPreferences = app.getSharedPreferences("reading", Context.MODE_PRIVATE)
    /**
     * Seeded through the companion read() with the Application, so it does not depend on prefs
     * being set up first.
     */
    private val mutable = MutableStateFlow(read(app))
    val state: StateFlow<ReadingPreferences> = mutable.asStateFlow()

    fun update(value: ReadingPreferences) {
        // Nickname is trimmed and cut to 24 characters, and a blank one becomes "旅人". A NaN or
        // infinite haptic strength becomes 0.65, and any other value is clamped to 0.2..1, so 1.4
        // is stored as 1. Speech speed goes through SpeechSpeed.normalize, so 1.3 is stored as 1.
        prefs.edit()
            .putBoolean("illustrations", value.illustrations)
            .putBoolean("haptics", value.haptics)
            .putBoolean("keepAwake", value.keepAwake)
            .putBoolean("largeText", value.largeText)
            .putBoolean("ambience", value.ambience)
            .putString("nickname", value.nickname.trim().take(24).ifEmpty { "旅人" })
            .putBoolean("spatial_audio", value.spatialAudio)
            .putBoolean("sound_effects", value.soundEffects)
            .putBoolean("touch_zones", value.touchZones)
            .putFloat(
                "haptic_strength",
                value.hapticStrength.takeIf(Float::isFinite)?.coerceIn(0.2f, 1f) ?: 0.65f
            )
            .putFloat("speech_speed", SpeechSpeed.normalize(value.speechSpeed))
            .apply()
        // apply() updates the in-memory preferences at once, so this re-read already sees the new
        // values while the disk write finishes later.
        mutable.value = read(getApplication())
    }

    companion object {
        /**
         * Usable from any Context without the view model. Missing keys fall back to the same
         * defaults as ReadingPreferences.
         */
        fun read(context: Context): ReadingPreferences {
            val p = context.getSharedPreferences("reading", Context.MODE_PRIVATE)
            // Values are cleaned again on read in case stored floats are off-list or out of range.
            // The nickname is taken as stored.
            return ReadingPreferences(
                illustrations = p.getBoolean("illustrations", true),
                haptics = p.getBoolean("haptics", true),
                keepAwake = p.getBoolean("keepAwake", false),
                largeText = p.getBoolean("largeText", false),
                ambience = p.getBoolean("ambience", true),
                nickname = p.getString("nickname", "旅人") ?: "旅人",
                speechSpeed = SpeechSpeed.normalize(p.getFloat("speech_speed", 1f)),
                spatialAudio = p.getBoolean("spatial_audio", true),
                soundEffects = p.getBoolean("sound_effects", true),
                touchZones = p.getBoolean("touch_zones", true),
                hapticStrength = p.getFloat("haptic_strength", 0.65f)
                    .takeIf { it.isFinite() }
                    ?.coerceIn(0.2f, 1f)
                    ?: 0.65f
            )
        }
    }
}
