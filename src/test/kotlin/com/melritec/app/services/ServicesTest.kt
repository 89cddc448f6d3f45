/*
 * Tests the network layer against a MockWebServer that stands in for the game server over HTTPS.
 * APIClient is checked for envelope unwrapping and error mapping. GameSessionManager is checked
 * for how streamed events turn into callbacks, including stale, broken and incomplete streams.
 * SceneIllustrations runs on virtual time, with an injected request function, to check polling,
 * giving up, keeping the last picture and dropping superseded loads.
 */
package com.melritec.app.services

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.StandInsRule
import java.io.File
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @get:Rule val standIns = StandInsRule(start = false)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var server: MockWebServer? = null

    @After fun stop() { server?.shutdown() }

    /** A server of this test's own under the game server's name, with the stand-ins' certificate. */
    private fun serve(answer: (RecordedRequest) -> MockResponse) = MockWebServer().also { server = it }.apply {
        val held = HeldCertificate.decode(File("target/standins/standin.pem").readText())
        useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        // Binds to the address that the game server's host name resolves to, on port 443, so
        // requests the client sends to that host land here.
        start(InetAddress.getByName("api.backend.example"), 443)
    }

    private fun reply(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)
    /**
     * Events are separated by blank lines. Lines starting with "{" gain a "data: " prefix, and
     * other lines are sent as given. For example, sse("{a}", "event: ping") yields "data:
     * {a}\n\nevent: ping\n\n".
     */
    private fun sse(vararg lines: String) = reply(200, lines.joinToString("\n\n", postfix = "\n\n") { if (it.startsWith("{")) "data: $it" else it })
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun idleUntil(check: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!check()) { assertTrue("timed out", System.nanoTime() < end); idle(); Thread.sleep(5) }
        // Once the check passes, the helper waits 100 ms and idles once more, so callbacks posted
        // just after it are in place before asserting.
        Thread.sleep(100); idle()
    }

    @Test
    fun apiClientUnwrapsEnvelopesAndNormalisesErrors() {
        // The server serves one queued answer per request, in order.
        val answers = ArrayDeque(listOf(
            reply(200, """{"success":true,"data":{"key":"k","status":"ready"}}"""),
            reply(200, """{"success":false,"error":{"code":"BUSY","message":"忙"}}"""),
            reply(200, """{"success":true}"""),
            reply(404, """{"success":false,"error":{"code":"NOT_FOUND","message":"没有"}}"""),
            reply(500, "oops"),
            reply(401, """{"success":false}"""),
            reply(200, "")
        ))
        val server = serve { answers.removeFirst() }
        APIClient.setToken("tok")
        assertEquals("ready", runBlocking { APIClient.request<SceneImage>("/x", "POST") }.status)
        val first = server.takeRequest()
        // A POST with no body still sends "{}", the path gains the /api prefix, and the token is
        // sent as a Bearer header.
        assertEquals(listOf("/api/x", "Bearer tok", "{}"), listOf(first.path, first.getHeader("Authorization"), first.body.readUtf8()))
        // Mapping of errors: an error in the envelope keeps its own code and message even on 404.
        // Success with no data, or an empty body, gives NO_DATA. A non-2xx reply without an error
        // object gives HTTP_ERROR with the raw body.
        listOf(
            Triple(200, "BUSY", "忙"), Triple(200, "NO_DATA", "No data in response from GET /x"), Triple(404, "NOT_FOUND", "没有"),
            Triple(500, "HTTP_ERROR", "HTTP 500: oops"), Triple(401, "HTTP_ERROR", "HTTP 401: {\"success\":false}"),
            Triple(200, "NO_DATA", "No data in response from GET /x")
        ).forEach { expected ->
            val e = runCatching { runBlocking { APIClient.request<SceneImage>("/x") } }.exceptionOrNull() as ApiException
            assertEquals(expected, Triple(e.statusCode, e.code, e.message))
        }
    }

    @Test
    fun sessionEventsCompleteOnceDropStaleStreamsAndMissingKeys() {
        val bodies = ArrayDeque(listOf(
            sse("""{"type":"text","data":{"narrative":"N","actionPrompt":"P"}}""", """{"type":"text","data":{"narrative":"M","deferPlayback":true}}""",
                """{"type":"sentence","data":{"text":"S"}}""", """{"type":"sentence"}""", """{"type":"audio_chunk","data":{"audio":""}}""",
                """{"type":"actions","data":[{"gesture":"up","intent":"i","hint":"h"},{"gesture":"x","intent":"j"}]}""",
                """{"type":"audio_commands","data":{"ambient":"rain","spatialCues":[{"sound":"bell","direction":"left","distance":"near"},{"sound":"bell"}]}}""",
                """{"type":"state_update","data":{"totalActions":4,"space":{"anchorLabel":"A","anchorMood":"m","mode":"e","slots":[{"id":"a","intent":"i","label":"l","hint":"h","direction":"left","role":"path"},{"id":"b","intent":"j"}]},"activeSpellcasting":{"id":"x"}}}""",
                """{"type":"state_update","data":{"space":{"anchorMood":"m","mode":"e"}}}""", "event: ping", "data: {broken",
                """{"type":"complete","data":{"totalActions":5}}""", "data: [DONE]"),
            sse("""{"type":"error","data":{"message":"坏了"}}""", """{"type":"complete","data":{}}"""),
            sse("""{"type":"text","data":{"narrative":"T"}}"""),
            sse("""{"type":"text","data":{"narrative":"old"}}""", """{"type":"complete","data":{}}"""),
            sse("""{"type":"text","data":{"narrative":"new"}}""", """{"type":"complete","data":{}}""")
        ))
        // Only /start is answered with a session. Every other request takes the next stream body
        // from the queue.
        val server = serve { if (it.path!!.endsWith("/start")) reply(200, """{"success":true,"data":{"session":{"id":"s1","worldId":"w","totalActions":3},"isNew":true}}""") else bodies.removeFirst() }
        val seen = mutableListOf<String>()
        // Each callback appends a tagged line, so the order of the events becomes a list that can
        // be compared.
        val session = GameSessionManager(app).apply {
            onTurnStarted = { seen += "turn" }
            onNarrativeUpdate = { n, p -> seen += "text $n|$p" }
            onFullText = { seen += "full $it" }
            onSentence = { t, i, v -> seen += "sentence $t $i $v" }
            onAudioChunk = { _, _ -> seen += "chunk" }
            onActions = { seen += "actions $it" }
            onAudioCommands = { seen += "cues ${it.ambient} ${it.spatialCues?.size}" }
            onStateUpdate = { seen += "state ${it.space?.slots?.map { s -> s.id }} ${it.activeSpellcasting}" }
            onComplete = { seen += "complete" }
            onError = { seen += "error $it" }
        }
        var started = false
        // startSession suspends on the main scope, so the test idles the main looper until it
        // finishes.
        MainScope().launch { started = session.startSession("w").isNew }
        idleUntil { started }
        assertTrue(GameSessionManager.hasResumableSession(app))
        session.sendAction("w", "up"); idleUntil { "complete" in seen }
        // "full N P" joins narrative and prompt, while deferred text gives no full text. The
        // sentence without data, the empty audio chunk, the action with gesture x, the cue without
        // a direction, slot b, ping, broken JSON and [DONE] all produce nothing. The slotless
        // space reports null.
        assertEquals(listOf("turn", "text N|P", "full N P", "text M|", "sentence S 0 voice_0", "actions [AvailableAction(gesture=up, intent=i, hint=h, kind=null)]",
            "cues rain 1", "state [a] null", "state null null", "complete"), seen)
        seen.clear(); session.sendIntentAction("w", "go"); idleUntil { seen.size >= 2 }
        // After an error event, the following complete event is not reported.
        assertEquals(listOf("turn", "error 坏了"), seen)
        seen.clear(); session.sendVoiceAction("w", "你好"); idleUntil { seen.size >= 4 }
        // A stream that ends without a complete event reports the interruption message after its
        // text.
        assertEquals(listOf("turn", "text T|", "full T ", "error 叙事连接中断，请恢复进度后重试"), seen)
        seen.clear(); session.sendAction("w", "left")
        val end = System.nanoTime() + 20_000_000_000
        // Waits until the first stream has posted work to the main looper, so the next action
        // really supersedes a running stream. The "old" events never show.
        while (shadowOf(Looper.getMainLooper()).isIdle) { assertTrue(System.nanoTime() < end); Thread.sleep(2) }
        session.sendSpecialAction("w", "describe_surroundings"); idleUntil { "complete" in seen }
        assertEquals(listOf("turn", "turn", "text new|", "full new ", "complete"), seen)
        val bodiesSent = (0 until server.requestCount).map { server.takeRequest().body.readUtf8() }
        // Index 2 is the intent action, after /start and the first action. It carries the previous
        // stream's actions and expectedActions 5, taken from that stream's complete event.
        assertTrue(bodiesSent[2].contains("\"previousActions\":[{\"gesture\":\"up\",\"intent\":\"i\",\"hint\":\"h\"}],\"expectedActions\":5"))
        session.disconnect()
        assertFalse(GameSessionManager.hasResumableSession(app))
    }

    @Test
    @OptIn(ExperimentalCoroutinesApi::class)
    fun illustrationsPollUntilReadyGiveUpKeepPictureAndDropSuperseded() = runTest {
        val calls = mutableListOf<String>()
        var answer: (String) -> SceneImage = { SceneImage("k", "gate", "pending") }
        var polls = 0
        // The injected request logs method, path and the body's retry flag, and then returns
        // whatever answer currently gives for the path.
        val art = SceneIllustrations(this) { path, method, body -> calls += "$method $path ${(body as? Map<*, *>)?.get("retry") ?: ""}"; answer(path) }
        // Paths without "?" are the POST. The polls stay pending once and are ready on the second
        // poll.
        answer = { if ("?" !in it) SceneImage("k", "gate", "pending") else if (++polls < 2) SceneImage("k", "gate", "pending") else SceneImage("k", "gate", "ready", "u1") }
        art.load("w", "s", "gate")
        assertEquals("pending", art.state.value.status)
        advanceUntilIdle()
        assertEquals(SceneImage("k", "gate", "ready", "u1"), art.state.value)
        // The two polls take 10 seconds of virtual time.
        assertEquals(10_000L, currentTime)
        assertEquals(listOf("POST /worlds/w/play/illustration false") + List(2) { "GET /worlds/w/play/illustration/k?sessionId=s " }, calls)

        calls.clear(); answer = { SceneImage("k", "gate", "pending") }
        art.load("w", "s", "gate", retry = true)
        // A retry keeps the previous picture's URL while the new request is pending.
        assertEquals("u1", art.state.value.imageUrl)
        advanceUntilIdle()
        assertEquals(SceneImage("k", "gate", "failed", "u1", "画面还在准备，可以先继续故事，稍后重试。"), art.state.value)
        // When the image never becomes ready, the load gives up after 19 calls: one POST and 18
        // polls.
        assertEquals(19, calls.size); assertEquals("POST /worlds/w/play/illustration true", calls[0])

        answer = { throw IOException("down") }
        art.load("w", "s", "gate"); advanceUntilIdle()
        // A thrown error empties the key but keeps the last URL.
        assertEquals(SceneImage("", "gate", "failed", "u1", "插画暂时无法加载，声音与故事不受影响。"), art.state.value)

        answer = { SceneImage("k", "gate", "pending") }
        art.load("w", "s", "gate"); runCurrent()
        // The gate load is already polling when the bridge load starts. Its "stale" ready answer
        // must not replace the bridge picture.
        answer = { if ("?" in it) SceneImage("k", "gate", "ready", "stale") else SceneImage("k2", "bridge", "ready", "u2") }
        art.load("w", "s", "bridge"); advanceUntilIdle()
        assertEquals("u2", art.state.value.imageUrl)
        art.cancel()
        // cancel resets the state to an empty SceneImage.
        assertEquals(SceneImage(), art.state.value)
    }
}
