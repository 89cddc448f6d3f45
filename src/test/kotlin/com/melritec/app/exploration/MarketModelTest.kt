/*
 * Tests how MarketViewModel loads its saved state and handles commands. Each model is built on a
 * store set up beforehand, so a test checks what loading does to it, such as clamped values, a
 * fresh start with a kept backup, or typed and voice commands changing the world and text while
 * the model is paused, backgrounded or in the foreground.
 */
package com.melritec.app.exploration

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.melritec.app.models.JourneyAbilitiesData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MarketModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val saves = app.getSharedPreferences("nightmarket_v1", 0)

    /**
     * Clears the store and writes the given state, if any, before building the model, which reads
     * the store when it is created.
     */
    private fun model(saved: String?): MarketViewModel {
        saves.edit().clear().apply { saved?.let { putString("state", it) } }.commit()
        return MarketViewModel(app)
    }

    @Test
    fun loadSanitisesOrStartsFreshKeepingABackup() {
        val odd = MarketState(x = 10.0, y = 10.0, heading = -90.0, flags = setOf("paper"), ending = "sealed",
            abilities = JourneyAbilitiesData(level = 1, experience = 1000, mana = 500, maxMana = 1, stamina = -5, focus = 150, charm = -3))
        val loaded = model(Gson().toJson(odd)).ui.value.world
        // The position is clamped to (9, 14), the heading of -90 is read as 270, and the abilities
        // are replaced by the corrected values; every other field must survive unchanged.
        assertEquals(odd.copy(x = 9.0, y = 14.0, heading = 270.0, abilities = JourneyAbilitiesData(20, 380, 380, 100, 100, 0, 87, 100, 0)), loaded)
        // Experience 95 alone must give level 5, a next level at 100, max mana 40 and max stamina
        // 42.
        model(Gson().toJson(MarketState(abilities = JourneyAbilitiesData(experience = 95)))).ui.value.world.abilities.run {
            assertEquals(listOf(5, 100, 40, 42), listOf(level, nextLevelExperience, maxMana, maxStamina))
        }
        val good = Gson().toJson(MarketState())
        // Each of these inputs (a revision of 2, an unknown flag, an unknown discovery, an unknown
        // ending, null flags or cut-off JSON) must load as a fresh MarketState, with the raw text
        // kept as invalid_backup and the stored state left as it was.
        listOf(good.replace("\"revision\":1", "\"revision\":2"), Gson().toJson(MarketState(flags = setOf("gold"))), Gson().toJson(MarketState(discovered = setOf("moon"))),
            Gson().toJson(MarketState(ending = "won")), good.replace("\"flags\":[]", "\"flags\":null"), "{\"x\":").forEach { raw ->
            val m = model(raw)
            assertEquals(raw, MarketState(), m.ui.value.world)
            assertEquals(raw, saves.getString("invalid_backup", null))
            assertEquals(raw, saves.getString("state", null))
        }
    }

    @Test
    fun commandsAreMatchedInOrderAndVoiceWaitsForTheForeground() {
        val m = model(Gson().toJson(MarketState(x = 5.5, y = 13.0, discovered = setOf("stage"))))
        // Reports the speech engine as ready so that spoken replies can begin.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        m.foreground(true)
        shadowOf(Looper.getMainLooper()).idle()
        fun run(text: String): MarketUi { m.command(text); shadowOf(Looper.getMainLooper()).idle(); return m.ui.value }
        // Starting from x 5.5, walking forward gives 4.2 and stepping back gives 5.5 again.
        assertEquals(4.2, run("往前走").world.x, 1e-9)
        assertEquals(5.5, run("往后退").world.x, 1e-9)
        // A command holding both 左 and 右 gives heading 180; turning round then gives 0, and a
        // right turn gives 90.
        assertEquals(180.0, run("左右转").world.heading, 1e-9)
        assertEquals(0.0, run("转身").world.heading, 1e-9)
        assertEquals(90.0, run("右转").world.heading, 1e-9)
        assertEquals("戏台到了。", m.ui.value.text)
        assertEquals("stage_talk", run("问问方向").world.lastEvent)
        // The cast reply must be the speech text for the event that NightMarket.act produces at
        // this spot.
        assertEquals("cast_elsewhere", NightMarket.act(m.ui.value.world, "cast").event.also { assertEquals(manifestText(m, it), run("画符施法").text) })
        // A command holding both rest and use must be taken as rest.
        assertEquals("rest", run("歇一下，使用").world.lastEvent)
        assertEquals(manifestText(m, "use_hint"), run("拉一下").text)
        assertEquals("stage_inspect", run("摸摸戏台").world.lastEvent)
        assertEquals("戏台到了。", run("听听").text)
        assertEquals("shop", run("去香铺").beacon)
        // Leading spaces and an unknown action fall back to the default reply.
        assertEquals("我再听一听。", run("   唱歌").text)
        m.pause()
        // While paused, a turn leaves the heading at 90.
        assertEquals(90.0, run("右转").world.heading, 1e-9)
        m.foreground(false)
        m.voiceResult("左转"); m.voiceResult("右转")
        // Voice results given in the background leave the heading at 90; back in the foreground it
        // reads 180 and the model is no longer paused.
        assertEquals(90.0, m.ui.value.world.heading, 1e-9)
        m.foreground(true)
        assertEquals(180.0, m.ui.value.world.heading, 1e-9)
        assertEquals(false, m.ui.value.paused)
    }

    /**
     * Reads the private speech field through reflection so that expected replies come from the
     * same text table the model uses.
     */
    private fun manifestText(m: MarketViewModel, key: String): String =
        (m.javaClass.getDeclaredField("speech").apply { isAccessible = true }.get(m) as MarketSpeech).text(key)
}
