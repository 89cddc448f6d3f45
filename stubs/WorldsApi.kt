// Stand-in for the worlds API (https://worlds-api.example/api/worlds/discover): a plain JSON list of the
// worlds that stubs/worlds.json serves there. Not the real service: see README.md.
package standins

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class WorldsApi : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path?.substringBefore('?') == "/api/worlds/discover") {
            MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(WorldData.list("worlds-api /worlds/discover")))
        } else MockResponse().setResponseCode(404).setBody("not found")
}
