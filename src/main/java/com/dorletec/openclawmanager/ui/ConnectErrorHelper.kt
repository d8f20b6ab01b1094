/*
 * Turns a raw connection error and an optional gateway code into a Chinese summary and, when
 * known, a suggested fix. It also holds the fixed FAQ entries shown for connection problems.
 */
package com.dorletec.openclawmanager.ui

/** 把连接错误翻译成中文的概要与（已知时）解决办法。 */
object ConnectErrorHelper {
    private const val APPROVE = "在运行 gateway 的电脑上执行 openclaw devices approve <配对请求 ID>（下方可复制），然后点“重试”"

    /**
     * Checks run in order on the lowercased text, and the first match wins. For example,
     * 'java.net.ConnectException: Connection refused' reaches the network branch, and text that
     * matches nothing keeps the raw detail with a null fix.
     */
    fun toChinese(detail: String, code: String?): Pair<String, String?> {
        val text = detail.lowercase()
        return when {
            code == "NOT_PAIRED" || "pairing required" in text -> "本设备尚未配对，需要在 gateway 上批准" to APPROVE
            "token" in text || "unauthorized" in text ->
                "Token 不匹配或缺失" to "在上方填写与 gateway 配置（gateway.auth.token）一致的 token 后重试"
            "illegalargumentexception" in text ->
                "Gateway 地址格式不正确" to "地址应形如 ws://192.168.1.100:18789"
            listOf("connectexception", "failed to connect", "refused", "unknownhost", "resolve host", "timeout", "timed out", "no route", "unreachable")
                .any { it in text } ->
                "无法连接到 gateway" to "确认 gateway 已启动并监听局域网地址，地址与端口正确，手机与电脑在同一网络"
            else -> "连接失败：$detail" to null
        }
    }
}

/** “无法连接？”与“问题归因”中的常见问题（标题与说明）。 */
object FaqContent {
    val sections: List<Pair<String, String>> = listOf(
        "显示配对请求 ID" to "首次连接需要在 gateway 上批准本设备：在电脑上执行 openclaw devices approve <ID>，再点重试。",
        "Token 不匹配" to "Gateway Token 需与 gateway 配置的 token 一致；gateway 未设 token 时留空。",
        "连接超时或被拒绝" to "确认 gateway 已启动并监听局域网地址，手机与电脑在同一网络，防火墙放行端口（默认 18789）。",
        "地址怎么填" to "ws://电脑的局域网 IP:端口，例如 ws://192.168.1.100:18789；TLS 用 wss://。",
    )
}
