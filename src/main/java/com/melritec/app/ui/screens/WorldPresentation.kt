/*
 * Turns WorldScript values into display data for a world list. sortWorldsForPresentation orders
 * worlds by demo status, then published state, followed-path length, scene count and name.
 * findFeaturedWorld takes the first demo world from that order. buildWorldPresentation derives a
 * badge, stats, capability labels and a path preview from the world's tags, its scenes and the
 * greedy path that buildReachablePath returns.
 */
package com.melritec.app.ui.screens

import com.melritec.app.models.WorldScript

data class WorldPresentation(
    val isFeatured: Boolean,
    val badge: String?,
    val statsText: String,
    val capabilityText: String?,
    val pathTitles: List<String>,
    val pathPreviewText: String?,
    val primaryCta: String,
)

fun findFeaturedWorld(worlds: List<WorldScript>): WorldScript? {
    return sortWorldsForPresentation(worlds).firstOrNull { it.isOfficialDemoWorld() }
}

fun sortWorldsForPresentation(worlds: List<WorldScript>): List<WorldScript> {
    // Descending order on Booleans puts true first, and ties fall through to later keys, with name
    // ascending last.
    return worlds.sortedWith(
        compareByDescending<WorldScript> { it.isOfficialDemoWorld() }
            .thenByDescending { it.lifecycle.publishedVersionId != null }
            .thenByDescending { it.buildReachablePath().size }
            .thenByDescending { it.scenes.size }
            .thenBy { it.name },
    )
}

fun buildWorldPresentation(world: WorldScript): WorldPresentation {
    // Path scenes with a null title are dropped, so pathTitles can be shorter than the path.
    val pathTitles = world.buildReachablePath().mapNotNull { sceneId -> world.scenes[sceneId]?.title }
    // Labels are added in this order, and only the first four reach capabilityText.
    val capabilityTitles = buildList {
        if (world.tags.any { it.equals("audio-first", ignoreCase = true) }) add("空间音频")
        if (world.tags.any { it.equals("blind-play", ignoreCase = true) }) add("盲玩优先")
        if (world.tags.any { it.equals("spellcasting", ignoreCase = true) }) add("画符施法")
        if (world.tags.any { it.equals("immersion", ignoreCase = true) }) add("沉浸叙事")
        if (world.scenes.size >= 6) add("多阶段试炼")
        if (world.scenes.values.any { !it.dialogues.isNullOrEmpty() }) add("NPC 对话")
        // Counts as branching when transitions outnumber scenes, e.g. 5 scenes with 6 transitions
        // in total.
        if (world.scenes.values.sumOf { it.transitions.size } > world.scenes.size) add("自由分支")
    }
    val stats = mutableListOf("${world.scenes.size} 场景")
    if (world.lifecycle.publishedVersionId != null) {
        stats += "已发布"
    }
    if (pathTitles.size > 1) {
        stats += "${pathTitles.size} 段主线"
    }

    return WorldPresentation(
        isFeatured = world.isOfficialDemoWorld(),
        badge = when {
            world.isOfficialDemoWorld() -> "官方复杂 Demo"
            world.lifecycle.publishedVersionId != null -> "已发布"
            else -> null
        },
        statsText = stats.joinToString(" · "),
        capabilityText = capabilityTitles.takeIf { it.isNotEmpty() }?.take(4)?.joinToString(" · "),
        pathTitles = pathTitles,
        pathPreviewText = when {
            pathTitles.isEmpty() -> null
            // Five titles are joined in full; six or more show the first five followed by an arrow
            // and an ellipsis.
            pathTitles.size <= 5 -> pathTitles.joinToString(" → ")
            else -> pathTitles.take(5).joinToString(" → ") + " → ..."
        },
        primaryCta = if (world.isOfficialDemoWorld()) "直接进入 Demo" else "AI 探索",
    )
}

private fun WorldScript.isOfficialDemoWorld(): Boolean {
    // Tags match case-insensitively, while the name check is a case-sensitive substring match.
    return tags.any { it.equals("official", ignoreCase = true) || it.equals("demo", ignoreCase = true) } ||
        name.contains("官方")
}

// Walks from the start scene, always taking the first transition to an existing, unvisited scene.
private fun WorldScript.buildReachablePath(): List<String> {
    val path = mutableListOf<String>()
    val visited = mutableSetOf<String>()
    var currentId = startSceneId
    while (currentId.isNotBlank() && visited.add(currentId)) {
        // A start id that is absent from scenes gives an empty path.
        val current = scenes[currentId] ?: break
        path += currentId
        // Skipping visited targets keeps cycles from looping; for example, A→B→A stops after [A,
        // B].
        currentId = current.transitions.firstOrNull { scenes.containsKey(it.nextSceneId) && it.nextSceneId !in visited }?.nextSceneId ?: break
    }
    return path
}
