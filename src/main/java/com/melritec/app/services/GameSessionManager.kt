/*
 * Keeps one play session for a world and streams each player action to the server as server-sent
 * events, turning each event into state fields and listener calls. startSession must succeed
 * first: it sets sessionId and the action revision, and saves the session and world ids so the
 * companion helpers can offer to resume later. Each send* method builds a JSON body and calls
 * sendSSE, which cancels the previous stream and bumps streamEpoch. Every line read on OkHttp's
 * thread is posted to the main looper and dropped there if its epoch is stale. processSSELine then
 * unwraps the data payload and handleEvent routes it by type.
 */
package com.melritec.app.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melritec.app.models.ApiResponse
import com.melritec.app.models.AudioCommandsData
import com.melritec.app.models.AvailableAction
import com.melritec.app.models.BackstagePlanData
import com.melritec.app.models.ElasticSpaceData
import com.melritec.app.models.JourneyAbilitiesData
import com.melritec.app.models.MintedArtifactData
import com.melritec.app.models.PlotProgressData
import com.melritec.app.models.SpaceSlotData
import com.melritec.app.models.SpatialCueData
import com.melritec.app.models.SpellTracePayload
import com.melritec.app.models.SpellcastingOpportunityData
import com.melritec.app.models.StartSessionResponse
import com.melritec.app.models.StateUpdateData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class GameSessionManager(context: Context) {

    private val gson = APIClient.getGson()
    private val baseUrl = APIClient.getBaseUrl()
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var sessionId: String? = null
        private set
    /**
     * Action count the server last reported. It is seeded from the session's totalActions, updated
     * by state_update and complete events, and sent back as expectedActions with each action.
     */
    private var revision: Int? = null
    var isConnected: Boolean = false
        private set

    var lastNarrative: String = ""
        private set
    var lastActionPrompt: String = ""
        private set
    /**
     * Replaced on every "actions" event and echoed to the server as previousActions in the next
     * request body.
     */
    var availableActions: List<AvailableAction> = emptyList()
        private set
    var currentAmbient: String? = null
        private set
    var currentMood: String? = null
        private set
    var currentPlot: PlotProgressData? = null
        private set
    var currentSpace: ElasticSpaceData? = null
        private set
    var currentSpellcasting: SpellcastingOpportunityData? = null
        private set
    var latestArtifact: MintedArtifactData? = null
        private set
    var currentBackstage: BackstagePlanData? = null
        private set

    // Blocks processing SSE events from a canceled stream. Cancel itself can race
    // with a reader that already emitted events when this session is replaced.
    private var streamEpoch = 0
    // Set once the current stream has reported completion or a server error.
    private var streamCompleted = false

    // Callbacks
    var onNarrativeUpdate: ((String, String) -> Unit)? = null
    /**
     * All of these listeners except onTurnStarted are called from work posted to the main looper.
     * onTurnStarted runs synchronously on whatever thread called a send* method.
     */
    var onCachedAudio: ((String) -> Unit)? = null
    var onFullText: ((String) -> Unit)? = null
    var onSentence: ((String, Int, String) -> Unit)? = null
    var onTurnStarted: (() -> Unit)? = null
    var onAudioReset: (() -> Unit)? = null
    var onAudioChunk: ((String, Int) -> Unit)? = null
    var onAudioCommands: ((AudioCommandsData) -> Unit)? = null
    var onActions: ((List<AvailableAction>) -> Unit)? = null
    var onStateUpdate: ((StateUpdateData) -> Unit)? = null
    var onComplete: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    private var activeCall: Call? = null
    /**
     * Serialises stream handling on the main thread, so streamEpoch, streamCompleted and the state
     * fields are only touched there by stream code.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the HTTP call on the IO dispatcher and only changes state after it returns, so a thrown
     * request leaves sessionId, revision and the saved prefs untouched.
     */
    suspend fun startSession(worldId: String): StartSessionResponse =
        withContext(Dispatchers.IO) {
            val type = object : TypeToken<ApiResponse<StartSessionResponse>>() {}.type
            val response = APIClient.request<StartSessionResponse>(
                "/worlds/$worldId/play/start", "POST", responseType = type
            )
            // Fields are assigned on the main dispatcher to match the thread that reads them
            // during stream handling.
            withContext(Dispatchers.Main.immediate) {
                sessionId = response.session.id
                revision = response.session.totalActions
                isConnected = true
            }
            // apply() writes asynchronously. The saved pair is what hasResumableSession and
            // getLastSessionInfo read back.
            prefs.edit()
                .putString(KEY_SESSION_ID, response.session.id)
                .putString(KEY_WORLD_ID, worldId)
                .apply()
            response
        }

    /**
     * This and the four senders below differ only in which body field they fill. Each one becomes
     * a no-op when no session has been started.
     */
    fun sendAction(worldId: String, gesture: String) {
        val body = buildActionBody(gesture = gesture)
        sendSSE(worldId, body)
    }

    fun sendIntentAction(worldId: String, intent: String) {
        val body = buildActionBody(intent = intent)
        sendSSE(worldId, body)
    }

    fun sendVoiceAction(worldId: String, text: String) {
        val body = buildActionBody(voiceText = text)
        sendSSE(worldId, body)
    }

    fun sendSpecialAction(worldId: String, action: String) {
        val body = buildActionBody(specialAction = action)
        sendSSE(worldId, body)
    }

    fun sendSpellAction(worldId: String, intent: String, spellTrace: SpellTracePayload) {
        val body = buildActionBody(intent = intent, spellTrace = spellTrace)
        sendSSE(worldId, body)
    }

    /**
     * Bumping the epoch first means lines the old reader already posted are discarded when they
     * reach the main thread, even if cancel() lands after they were read. sessionId and the other
     * state fields are left as they are.
     */
    fun disconnect() {
        streamEpoch += 1
        activeCall?.cancel()
        activeCall = null
        // Explicitly leaving a world should cancel recovery.
        prefs.edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_WORLD_ID)
            .apply()
        isConnected = false
    }

    /**
     * sessionId falls back to an empty string, but sendSSE returns before sending whenever
     * sessionId is null, so that fallback never reaches the server through these senders.
     */
    private fun buildActionBody(
        intent: String? = null,
        gesture: String? = null,
        voiceText: String? = null,
        specialAction: String? = null,
        spellTrace: SpellTracePayload? = null,
    ): Map<String, Any?> {
        return mapOf(
            "sessionId" to (sessionId ?: ""),
            "intent" to intent,
            "gesture" to gesture,
            "voiceText" to voiceText,
            "specialAction" to specialAction,
            "spellTrace" to spellTrace,
            "previousActions" to availableActions,
            "expectedActions" to revision,
        )
    }

    private fun sendSSE(worldId: String, body: Map<String, Any?>) {
        // Silently drops the action when startSession has not completed.
        if (sessionId == null) return
        val url = "$baseUrl/worlds/$worldId/play/action"
        val jsonBody = gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())

        val requestBuilder = Request.Builder()
            .url(url)
            .post(jsonBody)
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")

        if (APIClient.hasToken) {
            // The header is added when APIClient reports a token, but its value is read from this
            // manager's own preferences file under "auth_token". An absent entry becomes an empty
            // string.
            requestBuilder.header("Authorization", "Bearer ${getStoredToken()}")
        }

        // Invalidate the older stream before the new turn starts.
        streamEpoch += 1
        // Captured by the callback below. Any later send* or disconnect makes this value stale,
        // which mutes the whole callback chain of this call.
        val epoch = streamEpoch
        // Reset per turn so the end-of-stream check and the duplicate guard on onComplete apply to
        // this stream only.
        streamCompleted = false
        onTurnStarted?.invoke()

        // The old call is cancelled after the epoch bump, so its own failure or end-of-stream
        // paths see a mismatched epoch or a canceled call and stay silent.
        activeCall?.cancel()
        val call = APIClient.client.newCall(requestBuilder.build())
        activeCall = call

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancellation triggered by a newer turn or by disconnect is expected and is not
                // reported.
                if (call.isCanceled()) return
                Log.e(TAG, "SSE connection error", e)
                mainHandler.post {
                    if (epoch == streamEpoch) onError?.invoke("连接中断，请重试")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // Only logged. Listeners get a fixed message with the status code, for example
                    // 502.
                    val errorBody = response.body?.string() ?: "HTTP ${response.code}"
                    Log.e(TAG, "SSE HTTP error: $errorBody")
                    mainHandler.post {
                        if (epoch == streamEpoch) onError?.invoke("连接失败（${response.code}），请重试")
                    }
                    return
                }

                // A successful response with no body ends quietly, without onComplete or onError.
                val bodyStream = response.body ?: return
                val reader = BufferedReader(InputStreamReader(bodyStream.byteStream(), Charsets.UTF_8))

                try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        val trimmed = line!!.trim()
                        // Blank lines separate SSE events and carry no data.
                        if (trimmed.isEmpty()) continue
                        // Each line gets its own post. Because the Handler runs posts in order,
                        // events keep the server's order on the main thread.
                        mainHandler.post {
                            // Ignore any packet buffered by the old stream after
                            // a replacement action has become active.
                            if (epoch == streamEpoch) processSSELine(trimmed)
                        }
                    }
                } catch (e: IOException) {
                    // A read error from cancellation is expected. Other read errors fall through
                    // to the end-of-stream check in finally.
                    if (!call.isCanceled()) {
                        Log.e(TAG, "SSE read error", e)
                    }
                } finally {
                    reader.close()
                    response.close()

                    // A stream that closes without `complete` is reported as an error.
                    mainHandler.post {
                        // Fires at most once per stream and only for the current, uncancelled call
                        // that ended without a completion or server error.
                        if (epoch == streamEpoch && !streamCompleted && !call.isCanceled()) {
                            onError?.invoke("叙事连接中断，请恢复进度后重试")
                        }
                    }
                }
            }
        })
    }

    private fun processSSELine(line: String) {
        // Only data lines matter. "event:", "id:" and ": comment" lines are ignored. Since the
        // caller trimmed the line, a bare "data:" with nothing after it is ignored too.
        if (!line.startsWith("data: ")) return
        // Six characters is the length of the "data: " prefix. For example, "data: [DONE]" leaves
        // "[DONE]".
        val jsonStr = line.substring(6)
        if (jsonStr == "[DONE]") {
            // "[DONE]" and a "complete" event share this guard, so a stream sending both calls
            // onComplete once.
            if (!streamCompleted) {
                streamCompleted = true
                onComplete?.invoke()
            }
            return
        }

        try {
            val map: Map<String, Any?> = gson.fromJson(
                jsonStr, object : TypeToken<Map<String, Any?>>() {}.type
            )
            // Every event needs a string type and a non-null data field. An event whose data is
            // JSON null, even "complete" or "audio_reset", is dropped here.
            val type = map["type"] as? String ?: return
            val data = map["data"] ?: return
            handleEvent(type, data)
        } catch (e: Exception) {
            // A malformed payload is logged and skipped. Later lines of the same stream are still
            // processed.
            Log.w(TAG, "Failed to parse SSE event: $jsonStr", e)
        }
    }

    /**
     * Gson parses untyped JSON into maps, lists, strings, booleans and Double numbers. That is why
     * numbers are read as Number and converted with toInt(): 3.0 becomes 3. Unknown types fall
     * through the when and are ignored.
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleEvent(type: String, data: Any) {
        when (type) {
            "cached" -> {
                val dict = data as? Map<String, Any?> ?: return
                val narrative = dict["narrative"] as? String ?: ""
                val actionPrompt = dict["actionPrompt"] as? String ?: ""
                val audioUrl = dict["audioUrl"] as? String
                lastNarrative = narrative
                lastActionPrompt = actionPrompt
                onNarrativeUpdate?.invoke(narrative, actionPrompt)
                // Cached audio takes priority. Text-to-speech input is only passed on when no
                // audio URL is present.
                if (!audioUrl.isNullOrEmpty()) {
                    onCachedAudio?.invoke(audioUrl)
                } else {
                    // Narrative and prompt are joined with one space. "A" and "B" give "A B", and
                    // two empty strings give a single space.
                    onFullText?.invoke("$narrative $actionPrompt")
                }
            }
            "text" -> {
                val dict = data as? Map<String, Any?> ?: return
                val narrative = dict["narrative"] as? String ?: ""
                val actionPrompt = dict["actionPrompt"] as? String ?: ""
                // When deferPlayback is true, the text is shown but not passed on for full-text
                // playback.
                val deferPlayback = dict["deferPlayback"] as? Boolean ?: false
                lastNarrative = narrative
                lastActionPrompt = actionPrompt
                onNarrativeUpdate?.invoke(narrative, actionPrompt)
                if (!deferPlayback) {
                    onFullText?.invoke("$narrative $actionPrompt")
                }
            }
            "sentence" -> {
                val dict = data as? Map<String, Any?> ?: return
                val text = dict["text"] as? String ?: ""
                val index = (dict["index"] as? Number)?.toInt() ?: 0
                // Missing fields become empty text, index 0 and "voice_0".
                val voice = dict["voice"] as? String ?: "voice_0"
                onSentence?.invoke(text, index, voice)
            }
            "audio_reset" -> {
                onAudioReset?.invoke()
            }
            "audio_chunk" -> {
                val dict = data as? Map<String, Any?> ?: return
                val audio = dict["audio"] as? String ?: ""
                val index = (dict["index"] as? Number)?.toInt() ?: 0
                // Chunks with no audio payload are dropped rather than forwarded.
                if (audio.isNotEmpty()) {
                    onAudioChunk?.invoke(audio, index)
                }
            }
            "actions" -> {
                val list = data as? List<Any?> ?: return
                // Entries missing gesture, intent or hint are dropped, and kind may be null. An
                // event whose list has no valid entries still replaces availableActions with an
                // empty list.
                val actions = list.mapNotNull { item ->
                    val dict = item as? Map<String, Any?> ?: return@mapNotNull null
                    val gesture = dict["gesture"] as? String ?: return@mapNotNull null
                    val intent = dict["intent"] as? String ?: return@mapNotNull null
                    val hint = dict["hint"] as? String ?: return@mapNotNull null
                    val kind = dict["kind"] as? String
                    AvailableAction(gesture, intent, hint, kind)
                }
                availableActions = actions
                onActions?.invoke(actions)
            }
            "audio_commands" -> {
                val dict = data as? Map<String, Any?> ?: return
                // Stays null when spatialCues is absent or not a list, but becomes an empty list
                // when every cue is incomplete.
                val spatialCues = (dict["spatialCues"] as? List<Any?>)?.mapNotNull { cue ->
                    val d = cue as? Map<String, Any?> ?: return@mapNotNull null
                    SpatialCueData(
                        sound = d["sound"] as? String ?: return@mapNotNull null,
                        direction = d["direction"] as? String ?: return@mapNotNull null,
                        distance = d["distance"] as? String ?: return@mapNotNull null,
                        purpose = d["purpose"] as? String,
                    )
                }
                val commands = AudioCommandsData(
                    ambient = dict["ambient"] as? String,
                    spatialCues = spatialCues,
                    mood = dict["mood"] as? String,
                    footstepSurface = dict["footstepSurface"] as? String,
                    uiCue = dict["uiCue"] as? String,
                    guidanceIntensity = dict["guidanceIntensity"] as? String,
                )
                // Only ambient and mood are kept as fields. The other audio commands exist only in
                // the object passed to the listener.
                currentAmbient = commands.ambient
                currentMood = commands.mood
                onAudioCommands?.invoke(commands)
            }
            "state_update" -> {
                val dict = data as? Map<String, Any?> ?: return
                (dict["totalActions"] as? Number)?.let { revision = it.toInt() }
                val stateUpdate = StateUpdateData(
                    currentLocationId = dict["currentLocationId"] as? String,
                    timeOfDay = dict["timeOfDay"] as? String,
                    plot = parsePlot(dict["plot"] as? Map<String, Any?>),
                    space = parseSpace(dict["space"] as? Map<String, Any?>),
                    activeSpellcasting = parseSpellcasting(dict["activeSpellcasting"] as? Map<String, Any?>),
                    latestArtifact = parseArtifact(dict["latestArtifact"] as? Map<String, Any?>),
                    backstage = parseBackstage(dict["backstage"] as? Map<String, Any?>),
                    abilities = (dict["abilities"] as? Map<String, Any?>)?.let {
                        // Round-trips the generic map through JSON so Gson can bind it to the
                        // typed abilities class.
                        Gson().fromJson(Gson().toJson(it), JourneyAbilitiesData::class.java)
                    },
                )
                // Every section is overwritten, so one missing from this update resets its field
                // to null.
                currentPlot = stateUpdate.plot
                currentSpace = stateUpdate.space
                currentSpellcasting = stateUpdate.activeSpellcasting
                latestArtifact = stateUpdate.latestArtifact
                currentBackstage = stateUpdate.backstage
                onStateUpdate?.invoke(stateUpdate)
            }
            "complete" -> {
                ((data as? Map<String, Any?>)?.get("totalActions") as? Number)?.let { revision = it.toInt() }
                // Runs once per stream even if the server sends both "complete" and "[DONE]".
                if (!streamCompleted) {
                    streamCompleted = true
                    onComplete?.invoke()
                }
            }
            "error" -> {
                // An error event whose data is not an object is ignored. It does not mark the
                // stream finished, so the end-of-stream check may still report a generic error.
                val dict = data as? Map<String, Any?> ?: return
                val message = dict["message"] as? String ?: "Unknown error"
                // Marking the stream finished stops the end-of-stream check from adding a second
                // error after this one.
                streamCompleted = true
                Log.e(TAG, "Server error event: $message")
                onError?.invoke(message)
            }
        }
    }

    /**
     * All fields are optional, so any object yields a result.
     */
    private fun parsePlot(dict: Map<String, Any?>?): PlotProgressData? {
        if (dict == null) return null
        return PlotProgressData(
            mainObjective = dict["mainObjective"] as? String,
            immediateObjective = dict["immediateObjective"] as? String,
            currentBeat = dict["currentBeat"] as? String,
            driftStatus = dict["driftStatus"] as? String,
            driftTurns = (dict["driftTurns"] as? Number)?.toInt(),
            recenterHint = dict["recenterHint"] as? String,
            suggestedDirection = dict["suggestedDirection"] as? String,
        )
    }

    private fun parseSpace(dict: Map<String, Any?>?): ElasticSpaceData? {
        if (dict == null) return null
        // The whole space is discarded if anchorLabel, anchorMood or mode is missing.
        val anchorLabel = dict["anchorLabel"] as? String ?: return null
        val anchorMood = dict["anchorMood"] as? String ?: return null
        val mode = dict["mode"] as? String ?: return null
        // Slots lacking any of the six required strings are skipped. A missing or non-list slots
        // field gives an empty list.
        val slots = (dict["slots"] as? List<Any?>)?.mapNotNull { item ->
            val slot = item as? Map<String, Any?> ?: return@mapNotNull null
            SpaceSlotData(
                id = slot["id"] as? String ?: return@mapNotNull null,
                intent = slot["intent"] as? String ?: return@mapNotNull null,
                label = slot["label"] as? String ?: return@mapNotNull null,
                hint = slot["hint"] as? String ?: return@mapNotNull null,
                direction = slot["direction"] as? String ?: return@mapNotNull null,
                role = slot["role"] as? String ?: return@mapNotNull null,
                gesture = slot["gesture"] as? String,
                boundary = slot["boundary"] as? String,
                distance = slot["distance"] as? String,
                focusCue = slot["focusCue"] as? String,
                rewardHint = slot["rewardHint"] as? String,
            )
        } ?: emptyList()
        return ElasticSpaceData(
            anchorLabel, anchorMood, mode,
            dict["focusIntent"] as? String, slots,
        )
    }

    private fun parseSpellcasting(dict: Map<String, Any?>?): SpellcastingOpportunityData? {
        if (dict == null) return null
        // Each `?: return null` exits the function, so one missing required field discards the
        // whole opportunity. powerLimited defaults to false.
        return SpellcastingOpportunityData(
            id = dict["id"] as? String ?: return null,
            title = dict["title"] as? String ?: return null,
            prompt = dict["prompt"] as? String ?: return null,
            recommendedPattern = dict["recommendedPattern"] as? String ?: return null,
            threat = dict["threat"] as? String ?: return null,
            rewardHint = dict["rewardHint"] as? String,
            failForwardHint = dict["failForwardHint"] as? String,
            powerLimited = dict["powerLimited"] as? Boolean ?: false,
        )
    }

    private fun parseArtifact(dict: Map<String, Any?>?): MintedArtifactData? {
        if (dict == null) return null
        // Only imagePrompt may be missing. Any other missing field makes the artifact null.
        return MintedArtifactData(
            id = dict["id"] as? String ?: return null,
            kind = dict["kind"] as? String ?: return null,
            name = dict["name"] as? String ?: return null,
            rarity = dict["rarity"] as? String ?: return null,
            summary = dict["summary"] as? String ?: return null,
            imagePrompt = dict["imagePrompt"] as? String,
            shareCaption = dict["shareCaption"] as? String ?: return null,
            sourceAction = dict["sourceAction"] as? String ?: return null,
        )
    }

    private fun parseBackstage(dict: Map<String, Any?>?): BackstagePlanData? {
        if (dict == null) return null
        // All fields are optional, so any object yields a plan.
        return BackstagePlanData(
            voicePersona = dict["voicePersona"] as? String,
            ambientStem = dict["ambientStem"] as? String,
            imagePrompt = dict["imagePrompt"] as? String,
            artifactPrompt = dict["artifactPrompt"] as? String,
        )
    }

    private fun getStoredToken(): String {
        return prefs.getString("auth_token", null) ?: ""
    }

    companion object {
        private const val TAG = "GameSessionManager"
        private const val PREFS_NAME = "wxgx_session"
        private const val KEY_SESSION_ID = "last_session_id"
        private const val KEY_WORLD_ID = "last_session_world_id"

        /**
         * Needs no manager instance. It checks the same file and keys startSession writes, and
         * requires both ids to be non-empty.
         */
        fun hasResumableSession(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sid = prefs.getString(KEY_SESSION_ID, null)
            val wid = prefs.getString(KEY_WORLD_ID, null)
            return !sid.isNullOrEmpty() && !wid.isNullOrEmpty()
        }

        /**
         * Returns the saved session id first and the world id second, or null under the same rule
         * as hasResumableSession.
         */
        fun getLastSessionInfo(context: Context): Pair<String, String>? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sid = prefs.getString(KEY_SESSION_ID, null)
            val wid = prefs.getString(KEY_WORLD_ID, null)
            if (sid.isNullOrEmpty() || wid.isNullOrEmpty()) return null
            return Pair(sid, wid)
        }

        /**
         * Removes the same keys as disconnect but leaves every manager's in-memory state and
         * active stream as they are.
         */
        fun clearLastSession(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .remove(KEY_SESSION_ID)
                .remove(KEY_WORLD_ID)
                .apply()
        }
    }
}
