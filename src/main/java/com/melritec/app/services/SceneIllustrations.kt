package com.melritec.app.services

import com.google.gson.reflect.TypeToken
import com.melritec.app.models.ApiResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The story never waits for art. Each turn asks for an image but publishes it
 * only when the request belongs to the still-visible turn, so an old picture
 * can never replace the new prose if the player advances quickly. Calling
 * [cancel] also drops any image/notice from a page the reader already left.
 */
class SceneIllustrations(
    private val scope: CoroutineScope,
    private val request: suspend (path: String, method: String, body: Any?) -> SceneImage = { path, method, body ->
        APIClient.request(path, method, body, object : TypeToken<ApiResponse<SceneImage>>() {}.type)
    }
) {
    // Starts idle with no image, so collectors always have a value before the first load.
    private val mutable = MutableStateFlow(SceneImage())
    val state: StateFlow<SceneImage> = mutable.asStateFlow()
    private var job: Job? = null
    private var epoch = 0

    // Bumping the epoch makes a job that is still running fail its id check, so it cannot publish
    // into the cleared state.
    fun cancel() {
        epoch += 1
        job?.cancel()
        mutable.value = SceneImage()
    }

    fun load(world: String, session: String, location: String, retry: Boolean = false) {
        // Read before the reset so the pending state keeps showing the previous picture instead of
        // going blank.
        val visibleUrl = state.value.imageUrl
        epoch += 1
        job?.cancel()
        // Each load owns one epoch value; writes from any older job are dropped by comparing
        // against it.
        val id = epoch
        mutable.value = SceneImage(locationId = location, status = "pending", imageUrl = visibleUrl)
        job = scope.launch {
            try {
                var current = request(
                    "/worlds/$world/play/illustration", "POST",
                    mapOf("sessionId" to session, "locationId" to location, "retry" to retry)
                )
                // Poll up to 18 times, five seconds apart, while the image is still pending.
                repeat(18) {
                    ensureActive()
                    // Cancellation is cooperative, so a superseded job can still reach this point;
                    // the id check stops it from publishing.
                    if (id != epoch) return@launch
                    mutable.value = current.copy(imageUrl = current.imageUrl ?: visibleUrl)
                    if (current.status != "pending") return@launch
                    // At most 18 GETs five seconds apart, about 90 s of waiting after the POST.
                    delay(5_000)
                    current = request(
                        "/worlds/$world/play/illustration/${current.key}?sessionId=$session",
                        "GET", null
                    )
                }
                if (id != epoch) return@launch
                // A result that is still pending after the last poll is shown as failed, keeping
                // the old picture.
                mutable.value = if (current.status != "pending") {
                    current.copy(imageUrl = current.imageUrl ?: visibleUrl)
                } else {
                    current.copy(status = "failed", imageUrl = visibleUrl,
                        message = "画面还在准备，可以先继续故事，稍后重试。")
                }
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below does not swallow cancellation and mark a
                // cancelled load as failed.
                throw e
            } catch (_: Exception) {
                if (id == epoch) mutable.value = SceneImage(
                    locationId = location, status = "failed", imageUrl = visibleUrl,
                    message = "插画暂时无法加载，声音与故事不受影响。"
                )
            }
        }
    }
}
