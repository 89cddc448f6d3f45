package com.melritec.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melritec.app.exploration.NightMarket
import com.melritec.app.models.WorldLifecycle
import com.melritec.app.models.WorldScene
import com.melritec.app.models.WorldScript
import com.melritec.app.services.WorldService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the worlds list, starting with the built-in worlds and merging in
 * local and discovered worlds on reload.
 */
class HomeViewModel : ViewModel() {
    /**
     * Until a reload succeeds the list holds only the built-ins, and a failed reload keeps the
     * last list.
     */
    private val mutable = MutableStateFlow(builtins())
    val worlds: StateFlow<List<WorldScript>> = mutable.asStateFlow()

    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)

    private var job: Job? = null

    fun reload() {
        // Never stack concurrent refreshes.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            loading.value = true
            error.value = null
            try {
                val local = WorldService.loadWorlds()
                val remote = WorldService.discoverWorlds()
                // Local worlds come first, so on a shared id distinctBy keeps the local one; the
                // built-ins come last and stay when the server lacks them; the stable sort moves
                // "story-paper-spirits" to the front.
                mutable.value = (local + remote + builtins()).distinctBy { it.id }
                    .sortedBy { if (it.id != "story-paper-spirits") 1 else 0 }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as a connection
                // error.
                throw e
            } catch (e: Exception) {
                error.value = "暂时无法连接。纸城夜市仍可探索，其他剧本联网后可开始。"
            } finally {
                loading.value = false
            }
        }
    }

    companion object {
        /** 内置剧本：纸城夜市可离线探索，在服务器应答之前就已列出。 */
        fun builtins(): List<WorldScript> = listOf(
            WorldScript(
                id = "story-paper-spirits",
                schemaVersion = "1",
                name = "纸城夜行",
                description = "夜半钟声又响了，纸城夜市的灯笼一路亮到河边。循声找人，一笔起符。",
                tags = listOf("audio-first", "blind-play", "spellcasting"),
                startSceneId = NightMarket.places.first().id,
                scenes = NightMarket.places.associate { it.id to WorldScene(it.id, it.name, "循着${it.sound}声，走到${it.name}。") },
                lifecycle = WorldLifecycle(draftRevision = 1),
                createdAt = "",
                updatedAt = ""
            )
        )
    }
}
