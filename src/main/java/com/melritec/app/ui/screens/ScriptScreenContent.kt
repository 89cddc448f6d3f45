/*
 * Renders the script screen as one lazy column whose contents depend on the caller's shared state
 * holders. With no script loaded, it shows a load error and, while error is true, a retry item
 * that gets the attempt counter. Otherwise it lists the title, summary, optional characters and
 * route link, a text toggle, and then either chapters or scenes. showText is passed to the toggle
 * and to every scene item, and its value picks between chapters and scenes.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melritec.app.models.WorldScript

@Composable
internal fun ScriptScreenContent(
    padding: PaddingValues,
    world: MutableState<WorldScript?>,
    showText: MutableState<Boolean>,
    error: MutableState<Boolean>,
    attempt: MutableIntState
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        val worldScript = world.value
        if (worldScript == null) {
            item { ScriptLoadError(error) }
            if (error.value) {
                item { ScriptRetry(attempt) }
            }
        } else {
            item { ScriptTitle(worldScript) }
            item { ScriptSummary(worldScript) }

            // Characters are only listed when there is at least one
            val people = worldScript.characters?.values?.takeIf { it.isNotEmpty() }
            if (people != null) {
                item { CharacterList(people) }
            }

            // The link appears only when extensions maps "routes" to a String; a missing key or
            // any other type gives null.
            val route = worldScript.extensions?.get("routes") as? String
            if (route != null) {
                item { RouteLink(route) }
            }

            item { ShowTextToggle(showText) }

            // Chapters replace the scene list unless the full text is shown
            val chapters = (worldScript.extensions?.get("chapters") as? List<*>)?.filterIsInstance<Map<*, *>>()
            // Entries that are not maps were dropped above, so three entries with one string yield
            // two chapter items.
            if (!showText.value && !chapters.isNullOrEmpty()) {
                items(chapters.size) { idx ->
                    ChapterItem(chapters[idx])
                }
            } else {
                val scenes = worldScript.scenes.values.toList()
                // Scene ids act as item keys and must be unique, since LazyColumn rejects
                // duplicate keys.
                items(scenes.size, key = { idx -> scenes[idx].id }) { idx ->
                    SceneItem(scenes[idx], showText)
                }
            }
        }
    }
}
