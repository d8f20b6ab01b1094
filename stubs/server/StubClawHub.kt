// Stand-in for ClawHub's HTTP API (/api/v1/skills?sort=downloads, /api/v1/search), serving the
// catalogue in stubs/clawhub-skills.json on 127.0.0.1.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress

class StubClawHub(catalogue: File = File("stubs/clawhub-skills.json")) {
    private val skills = JsonParser.parseString(catalogue.readText()).asJsonArray.map { it.asJsonObject }
    private val server = MockWebServer()

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 20
                val body = when (url.encodedPath) {
                    "/api/v1/skills" -> mapOf("items" to skills.sortedByDescending { it.getAsJsonObject("stats")["downloads"].asLong }.take(limit))
                    "/api/v1/search" -> mapOf("results" to search(url.queryParameter("q").orEmpty().lowercase()).take(limit))
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    /** Score: how many of name and summary contain the query. */
    private fun search(query: String) = skills.mapNotNull { skill ->
        val score = listOf("displayName", "summary").count { query in skill[it].asString.lowercase() }
        if (score == 0) return@mapNotNull null
        JsonObject().apply {
            listOf("slug", "displayName", "summary").forEach { add(it, skill[it]) }
            addProperty("score", score)
        }
    }.sortedByDescending { it["score"].asInt }
}

/** Starts both stand-ins on their usual ports; reads `approve <requestId>` lines from standard input. */
fun main(args: Array<String>) {
    val gateway = StubGateway(args.getOrNull(0))
    println("gateway: ${gateway.start(18789)}")
    println("clawhub: ${StubClawHub().start(18790)}")
    generateSequence(::readLine).map { it.trim() }.filter { it.startsWith("approve ") }.forEach {
        val requestId = it.removePrefix("approve ").trim()
        println(if (gateway.approve(requestId)) "approved $requestId" else "no pairing request $requestId")
    }
    Thread.currentThread().join()
}
