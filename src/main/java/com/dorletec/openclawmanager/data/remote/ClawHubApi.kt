/*
 * Queries the ClawHub HTTP API for skill lists. Both public functions delegate to clawHubGet,
 * which runs a GET on the IO dispatcher, reads the named array from the JSON body and maps each
 * entry to a ClawHubSkillItem. Any failure, including a non-2xx status or an entry without slug,
 * ends as a failed Result instead of a thrown exception.
 */
package com.dorletec.openclawmanager.data.remote

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** ClawHub 上的一个技能；列表带下载量。 */
data class ClawHubSkillItem(
    val slug: String,
    val displayName: String,
    val summary: String?,
    val downloads: Long? = null,
)

/** ClawHub 地址；系统属性 clawhub.baseUrl 可改指其它服务。 */
private val clawHubBaseUrl get() = System.getProperty("clawhub.baseUrl") ?: "https://clawhub.ai"

private val http = OkHttpClient()

/** 下载量最高的技能。 */
suspend fun fetchTopClawHubDownloads(limit: Int): Result<List<ClawHubSkillItem>> =
    clawHubGet("skills", "items", "sort" to "downloads", "limit" to "$limit")

/** 按关键词搜索技能。 */
suspend fun searchClawHubSkills(query: String, limit: Int): Result<List<ClawHubSkillItem>> =
    clawHubGet("search", "results", "q" to query, "limit" to "$limit")

/**
 * path is appended under api/v1 and listKey names the array to read. For example, search with
 * q=cat and limit=20 requests api/v1/search?q=cat&limit=20 and reads results. displayName falls
 * back to slug, a JSON null summary becomes null, and downloads is read from stats.
 */
private suspend fun clawHubGet(path: String, listKey: String, vararg query: Pair<String, String>) = withContext(Dispatchers.IO) {
    runCatching {
        val url = clawHubBaseUrl.toHttpUrl().newBuilder().addPathSegments("api/v1/$path")
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }.build()
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            JsonParser.parseString(response.body!!.string()).asJsonObject.getAsJsonArray(listKey).map {
                val item = it.asJsonObject
                val slug = item["slug"].asString
                ClawHubSkillItem(
                    slug,
                    item["displayName"]?.asString ?: slug,
                    item["summary"]?.takeIf { s -> !s.isJsonNull }?.asString,
                    item.getAsJsonObject("stats")?.get("downloads")?.asLong,
                )
            }
        }
    }
}
