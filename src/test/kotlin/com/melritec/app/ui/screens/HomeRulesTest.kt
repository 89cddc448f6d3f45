/*
 * Checks how worlds are presented on the home screen and how the library filters them. The first
 * test builds worlds from chained scenes and compares badges, call-to-action text, stats,
 * capability text and path previews. The second test composes the home content directly, with a
 * query state, and counts the world titles and the empty message for several queries.
 */
package com.melritec.app.ui.screens

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import com.melritec.app.models.GestureSpec
import com.melritec.app.models.SceneDialogue
import com.melritec.app.models.SceneTransition
import com.melritec.app.models.Vec3
import com.melritec.app.models.WorldLifecycle
import com.melritec.app.models.WorldScene
import com.melritec.app.models.WorldScript
import com.melritec.app.preferences.ReadingPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule(start = false)).around(compose)

    /**
     * Each entry in next becomes a swipe-up transition. Setting talk adds one NPC dialogue.
     */
    private fun scene(id: String, vararg next: String, talk: Boolean = false) = WorldScene(id, id.uppercase(), "",
        transitions = next.map { SceneTransition(GestureSpec("swipe", "up"), it) },
        dialogues = if (talk) listOf(SceneDialogue("npc", "hi", "calm", spatialPosition = Vec3(0.0, 0.0, 0.0))) else null)

    private fun world(name: String, start: String, scenes: List<WorldScene>, tags: List<String> = emptyList(), published: String? = null, description: String? = null) =
        WorldScript(name, "1", name, description, tags, start, scenes = scenes.associateBy { it.id },
            lifecycle = WorldLifecycle(1, published), createdAt = "", updatedAt = "")

    @Test
    fun worldPresentation() {
        // s0 to s6 form a chain, and s6 points to a scene that does not exist. Tags in mixed case
        // still map to capabilities.
        val demo = buildWorldPresentation(world("d", "s0", (0..6).map { scene("s$it", "s${it + 1}", talk = it == 3) },
            listOf("Official", "audio-first", "BLIND-PLAY", "spellcasting", "immersion"), published = "v1"))
        assertEquals(listOf(true, "官方复杂 Demo", "直接进入 Demo"), listOf(demo.isFeatured, demo.badge, demo.primaryCta))
        // Seven main-line segments are counted. The preview below shows five titles followed by
        // "...".
        assertEquals("7 场景 · 已发布 · 7 段主线", demo.statsText)
        assertEquals("空间音频 · 盲玩优先 · 画符施法 · 沉浸叙事", demo.capabilityText)
        assertEquals("S0 → S1 → S2 → S3 → S4 → ...", demo.pathPreviewText)
        // a's first target, x, does not exist, so the path goes A → B and stops there because B
        // only leads back to A. With no tags, the capability text is 自由分支.
        val branching = buildWorldPresentation(world("b", "a", listOf(scene("a", "x", "b", "c"), scene("b", "a"), scene("c", "a"))))
        assertEquals(listOf(false, null, "AI 探索"), listOf(branching.isFeatured, branching.badge, branching.primaryCta))
        assertEquals(listOf("B", "3 场景 · 2 段主线", "自由分支", "A → B"),
            listOf(branching.pathTitles[1], branching.statsText, branching.capabilityText, branching.pathPreviewText))
        // A missing start scene gives no path preview and no main-line count. A dialogue gives NPC
        // 对话.
        val published = buildWorldPresentation(world("p", "gone", listOf(scene("a", talk = true)), published = "v2"))
        assertEquals(listOf("已发布", "1 场景 · 已发布", "NPC 对话", null), listOf(published.badge, published.statsText, published.capabilityText, published.pathPreviewText))
        // A name containing 官方 is enough for the demo badge, even without tags.
        assertEquals("官方复杂 Demo", buildWorldPresentation(world("官方小镇", "a", listOf(scene("a")))).badge)
    }

    @Test
    fun librarySearchFilter() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wxgx", Context.MODE_PRIVATE)
            .edit().putBoolean("tutorial_completed", true).commit()
        val query = mutableStateOf("")
        val worlds = listOf(world("Lantern Valley", "a", emptyList(), description = "Rain at the gate"), world("雾渡", "a", emptyList(), listOf("blind-play")))
        ActivityScenario.launch(MainActivity::class.java).use {
            it.onActivity { a ->
                a.setContent {
                    // Composes the content directly with plain state holders. Changing query alone
                    // drives the filter.
                    HomeScreenPaddingContent({}, mutableIntStateOf(1), mutableStateOf(ReadingPreferences()), {}, mutableStateOf(worlds), true, {}, {}, { _, _ -> },
                        query, mutableStateOf(null), mutableStateOf(false), HomeViewModel(), mutableStateOf(false), mutableStateOf(false), {})(PaddingValues())
                }
            }
            fun shown(q: String): List<Int> {
                query.value = q
                compose.waitForIdle()
                return listOf("Lantern Valley", "雾渡", "没有找到相关剧本").map { compose.onAllNodesWithText(it).fetchSemanticsNodes().size }
            }
            // A blank query shows all worlds. Matching ignores case and checks name, description
            // and tags. "null" matches nothing, so absent fields are not matched as text.
            assertEquals(listOf(1, 1, 0), shown(" "))
            assertEquals(listOf(1, 0, 0), shown("lantern"))
            assertEquals(listOf(1, 0, 0), shown("RAIN"))
            assertEquals(listOf(0, 1, 0), shown("Blind"))
            assertEquals(listOf(0, 0, 1), shown("null"))
        }
    }
}
