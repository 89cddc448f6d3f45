// Stand-in for the game server (https://api.backend.example/api): guest sign-in, world lists, play sessions
// with the narration event stream, and scene illustrations. A plain replacement that works the story from
// stubs/worlds.json and from what the player sends; the real server (an AI storyteller) is not rebuilt.
package standins

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** stubs/worlds.json: the worlds and which list serves which. */
object WorldData {
    private val root by lazy { JsonParser.parseString(File("stubs/worlds.json").readText()).asJsonObject }
    val worlds: Map<String, Map<String, Any?>> by lazy {
        root.getAsJsonArray("worlds").associate { w ->
            @Suppress("UNCHECKED_CAST")
            w.asJsonObject["id"].asString to (Gson().fromJson(w, Map::class.java) as Map<String, Any?>)
        }
    }
    fun list(name: String): List<Map<String, Any?>> = root.getAsJsonObject("served").getAsJsonArray(name).mapNotNull { worlds[it.asString] }
}

class GameServer : Dispatcher() {
    private val gson = Gson()
    private val users = ConcurrentHashMap<String, String>()          // guest code -> user id
    private val tokens = ConcurrentHashMap<String, String>()         // token -> user id
    private val sessions = ConcurrentHashMap<String, Session>()      // session id -> session
    private val illustrations = ConcurrentHashMap<String, Int>()     // key -> polls so far
    /** Every request body the stand-in received, path first: what tests look at. */
    val received = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    class Session(val id: String, val userId: String, val worldId: String, var location: String) {
        var turns = 0
        var experience = 0
        var mana = 24
        val cast = mutableSetOf<String>()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val body = request.body.readUtf8()
        received += path to body
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val parts = path.removePrefix("/api/").split('/')
        return when {
            path == "/api/auth/wechat/login" && request.method == "POST" -> {
                val code = json?.get("code")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                if (code.isBlank()) fail(400, "BAD_CODE", "缺少登录码") else {
                    val id = users.getOrPut(code) { "guest-" + UUID.nameUUIDFromBytes(code.toByteArray()).toString().take(8) }
                    val token = UUID.randomUUID().toString()
                    tokens[token] = id
                    ok(mapOf("token" to token, "expiresAt" to "2099-01-01T00:00:00Z", "user" to mapOf("id" to id), "isMock" to true))
                }
            }
            path == "/api/auth/session" ->
                if (user == null) fail(401, "UNAUTHORIZED", "登录已失效") else ok(mapOf("user" to mapOf("id" to user), "expiresAt" to "2099-01-01T00:00:00Z"))
            path == "/api/worlds" -> ok(WorldData.list("game /worlds"))
            path == "/api/worlds/discover" -> ok(WorldData.list("game /worlds/discover"))
            path.startsWith("/api/images/") -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(path)))
            parts.size >= 4 && parts[0] == "worlds" && parts[2] == "play" -> {
                if (user == null) return fail(401, "UNAUTHORIZED", "请先登录")
                val world = WorldData.worlds[parts[1]] ?: return fail(404, "WORLD_NOT_FOUND", "没有这个世界")
                when (parts[3]) {
                    "start" -> start(user, world)
                    "action" -> action(world, json)
                    "illustration" -> illustration(parts.getOrNull(4), json, request)
                    else -> fail(404, "NOT_FOUND", "没有这个接口")
                }
            }
            else -> fail(404, "NOT_FOUND", "没有这个接口")
        }
    }

    private fun start(user: String, world: Map<String, Any?>): MockResponse {
        val worldId = world["id"] as String
        val existing = sessions.values.firstOrNull { it.userId == user && it.worldId == worldId }
        val session = existing ?: Session(UUID.randomUUID().toString(), user, worldId, world["startSceneId"] as String).also { sessions[it.id] = it }
        return ok(mapOf(
            "session" to mapOf("id" to session.id, "worldId" to worldId, "state" to mapOf("currentLocationId" to session.location), "totalActions" to session.turns),
            "isNew" to (existing == null)
        ))
    }

    @Suppress("UNCHECKED_CAST")
    private fun scene(world: Map<String, Any?>, id: String) = (world["scenes"] as Map<String, Map<String, Any?>>)[id]!!

    @Suppress("UNCHECKED_CAST")
    private fun transitions(scene: Map<String, Any?>) = (scene["transitions"] as? List<Map<String, Any?>>).orEmpty()

    private fun direction(transition: Map<String, Any?>) = when ((transition["gesture"] as Map<*, *>)["subType"]) {
        "left" -> "left"; "right" -> "right"; "down" -> "behind"; else -> "ahead"
    }

    /** The narration stream of one turn: what the player sent, moved through the world's scenes. */
    @Suppress("UNCHECKED_CAST")
    private fun action(world: Map<String, Any?>, json: com.google.gson.JsonObject?): MockResponse {
        fun str(key: String) = json?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        val session = sessions[str("sessionId").orEmpty()]
        val intent = str("intent"); val gesture = str("gesture"); val voice = str("voiceText"); val special = str("specialAction")
        val trace = json?.get("spellTrace")?.takeIf { it.isJsonObject }?.asJsonObject
        if (session == null || session.worldId != world["id"] || listOfNotNull(intent, gesture, voice, special).isEmpty()) {
            return events(listOf(event("error", mapOf("message" to if (session == null) "找不到这个会话" else "这一步无法理解"))))
        }
        val here = scene(world, session.location)
        val spell = (here["spell"] as? Map<String, Any?>)?.takeIf { it["id"] !in session.cast }
        var artifact: Map<String, Any?>? = null
        var gain = 0
        val narrative = when {
            trace != null && spell != null -> {
                val confidence = trace["confidence"]?.asDouble ?: 0.0
                session.cast += spell["id"] as String
                gain = if (confidence >= 0.7) 6 else 3
                session.mana = (session.mana - 4).coerceAtLeast(0)
                artifact = mapOf(
                    "id" to "${world["id"]}-${spell["id"]}", "kind" to "talisman", "name" to "${spell["title"]}·${trace["pattern"]?.asString}符",
                    "rarity" to if (confidence >= 0.7) "rare" else "common", "summary" to "在${here["title"]}画下的符（把握 ${(confidence * 100).toInt()}%）。",
                    "shareCaption" to "我在${world["name"]}画了一道符", "sourceAction" to (intent ?: "prepare_talisman")
                )
                transitions(here).firstOrNull()?.let { session.location = it["nextSceneId"] as String }
                "你画下一道${trace["pattern"]?.asString}符，${spell["title"]}退散了。" + scene(world, session.location)["narration"]
            }
            intent != null -> transitions(here).firstOrNull { "go_${it["nextSceneId"]}" == intent }?.let {
                session.location = it["nextSceneId"] as String
                gain = 1
                "${it["feedbackNarration"] ?: ""}" + scene(world, session.location)["narration"]
            } ?: "你想要「$intent」，但这里没有回应。"
            voice != null -> "你说：「$voice」。四下安静了一会儿。" + here["narration"]
            special == "describe_surroundings" -> "你停下来，仔细听四周。" + here["narration"]
            special != null -> "你做了「$special」。"
            gesture == "up" && session.turns == 0 -> here["narration"] as String
            else -> "你做了一个手势（$gesture）。" + here["narration"]
        }
        session.turns += 1
        session.experience += gain
        val now = scene(world, session.location)
        val slots = transitions(now).map {
            val next = scene(world, it["nextSceneId"] as String)
            mapOf("id" to "to-${it["nextSceneId"]}", "intent" to "go_${it["nextSceneId"]}", "label" to (((it["gesture"] as Map<*, *>)["label"] as? String) ?: next["title"]),
                "hint" to "通往${next["title"]}", "direction" to direction(it), "role" to "path", "gesture" to "swipe_${(it["gesture"] as Map<*, *>)["subType"]}")
        }.toMutableList<Map<String, Any?>>()
        val opportunity = (now["spell"] as? Map<String, Any?>)?.takeIf { it["id"] !in session.cast }
        if (opportunity != null) slots += mapOf("id" to "spellcast", "intent" to "cast_${opportunity["id"]}", "label" to "画符",
            "hint" to opportunity["prompt"], "direction" to "center", "role" to "spellcast", "gesture" to "up")
        val prompt = "可以" + slots.joinToString("、") { it["label"] as String } + "。"
        val level = 1 + session.experience / 20
        val sentences = narrative.split(Regex("(?<=[。！？])")).filter { it.isNotBlank() }
        return events(buildList {
            add(event("text", mapOf("narrative" to narrative, "actionPrompt" to prompt, "deferPlayback" to true)))
            sentences.forEachIndexed { index, text -> add(event("sentence", mapOf("text" to text, "index" to index, "voice" to "voice_0"))) }
            add(event("audio_commands", mapOf("ambient" to now["ambientSound"], "mood" to now["mood"], "footstepSurface" to now["surface"],
                "spatialCues" to slots.map { mapOf("sound" to "bell", "direction" to it["direction"], "distance" to "near", "purpose" to "orientation") })))
            add(event("actions", slots.map { mapOf("gesture" to it["gesture"], "intent" to it["intent"], "hint" to it["hint"], "kind" to it["role"]) }))
            add(event("state_update", mapOf(
                "totalActions" to session.turns, "currentLocationId" to session.location,
                "space" to mapOf("anchorLabel" to now["title"], "anchorMood" to now["mood"], "mode" to "explore", "focusIntent" to slots.firstOrNull()?.get("intent"), "slots" to slots),
                "activeSpellcasting" to opportunity?.let { it + ("powerLimited" to (session.mana < 4)) },
                "latestArtifact" to artifact,
                "abilities" to mapOf("level" to level, "experience" to session.experience, "nextLevelExperience" to level * 20,
                    "mana" to session.mana, "maxMana" to 24, "stamina" to 30, "maxStamina" to 30, "focus" to 10, "charm" to 5, "lastGain" to gain)
            )))
            add(event("complete", mapOf("totalActions" to session.turns)))
        })
    }

    /** POST starts a picture (pending); its first GET poll gives the image URL. */
    private fun illustration(key: String?, json: com.google.gson.JsonObject?, request: RecordedRequest): MockResponse {
        if (key == null) {
            val location = json?.get("locationId")?.asString ?: return fail(400, "BAD_REQUEST", "缺少地点")
            val newKey = "$location-${UUID.randomUUID().toString().take(6)}"
            illustrations[newKey] = 0
            return ok(mapOf("key" to newKey, "locationId" to location, "status" to "pending"))
        }
        val polls = illustrations.computeIfPresent(key) { _, n -> n + 1 } ?: return fail(404, "NOT_FOUND", "没有这张插画")
        val url = "https://api.backend.example/api/images/$key.png"
        return ok(mapOf("key" to key, "locationId" to key.substringBeforeLast('-'), "status" to if (polls >= 1) "ready" else "pending", "imageUrl" to url.takeIf { polls >= 1 }))
    }

    private fun event(type: String, data: Any?) = "data: " + gson.toJson(mapOf("type" to type, "data" to data))
    private fun events(lines: List<String>) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(lines.joinToString("\n\n", postfix = "\n\n"))
    private fun ok(data: Any?) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf("success" to true, "data" to data)))
    private fun fail(status: Int, code: String, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf("success" to false, "error" to mapOf("code" to code, "message" to message))))
}

/** A small solid PNG whose colour comes from the image's name. */
fun png(name: String): ByteArray {
    val rgb = name.hashCode().let { byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
    val size = 32
    val raw = java.io.ByteArrayOutputStream().apply { repeat(size) { write(0); repeat(size) { write(rgb) } } }.toByteArray()
    fun chunk(type: String, data: ByteArray) = java.io.ByteArrayOutputStream().apply {
        val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
        write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array()); write(type.toByteArray()); write(data)
        write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }.toByteArray()
    val header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array()
    val pixels = java.io.ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { d -> d.write(raw) } }.toByteArray()
    return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", pixels) + chunk("IEND", ByteArray(0))
}
