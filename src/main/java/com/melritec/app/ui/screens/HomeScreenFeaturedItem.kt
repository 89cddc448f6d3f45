/*
 * Builds the home screen's featured story entry from one WorldScript, adjusting what is shown for
 * the "story-paper-spirits" world before handing it to FeaturedStory.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melritec.app.models.WorldScript

internal class HomeScreenFeaturedItem(
    private val world: WorldScript,
    private val loginCompleted: Boolean,
    private val onReadScript: (worldId: String) -> Unit,
    private val onExplore: () -> Unit,
    private val onNavigateToStreamPlay: (String, String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // 纸灵剧本使用专门的简介与标签展示
        val display = if (world.id == "story-paper-spirits") {
            // copy keeps all other fields, so display still carries the original id and name.
            world.copy(
                description = "自由走进夜市，循声找人。一笔起符，或用手里的线索改变结局。",
                tags = listOf("有限开放", "五处地标", "三种解法")
            )
        } else {
            world
        }
        // That same id counts as logged in whatever loginCompleted says, and its explore goes to
        // onExplore rather than onNavigateToStreamPlay(id, name).
        FeaturedStory(
            world = display,
            isLoggedIn = loginCompleted || world.id == "story-paper-spirits",
            onReadScript = { onReadScript(world.id) },
            onExplore = {
                if (world.id == "story-paper-spirits") {
                    onExplore()
                } else {
                    onNavigateToStreamPlay(world.id, world.name)
                }
            }
        )
    }
}
