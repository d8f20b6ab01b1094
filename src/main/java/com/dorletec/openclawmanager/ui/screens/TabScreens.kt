/*
 * Compose screens for the chat, status, model and skill tabs. Each screen collects StateFlows from
 * MainViewModel with collectAsState and calls view-model methods for actions. Only typed text and
 * the model choice are kept as local remembered state. Placeholders are shown when lists are empty
 * or the gateway is not connected.
 */
package com.dorletec.openclawmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorletec.openclawmanager.data.gateway.ConnectionState
import com.dorletec.openclawmanager.ui.MainViewModel

/** 对话：消息列表、输入框与发送按钮。 */
@Composable
fun ChatScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val messages by viewModel.chatMessages.collectAsState()
    val running by viewModel.agentRunInProgress.collectAsState()
    val sendError by viewModel.chatSendError.collectAsState()
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on message count, so the list scrolls to the newest message when one is added, but not
    // when a streaming delta only changes the last message's text.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // User messages are right-aligned in the primary color; every other role is
            // left-aligned.
            items(messages) { message ->
                val mine = message.role == "user"
                Text(
                    text = message.text,
                    color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    textAlign = if (mine) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
            }
        }
        if (running) {
            // Stays visible until the repository clears agentRunInProgress on final, aborted,
            // error, send failure or timeout.
            Text("助手正在回复…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        sendError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入消息") },
            )
            Spacer(Modifier.width(8.dp))
            // Disabled while a reply runs or the input is blank. The field is cleared right after
            // the text is handed over, whether or not the send succeeds.
            Button(
                onClick = {
                    viewModel.sendChatMessage(input.value)
                    input.value = ""
                },
                enabled = !running && input.value.isNotBlank(),
            ) {
                Text("发送")
            }
        }
    }
}

/** 状态监控：gateway 的健康、状态与在线客户端。 */
@Composable
fun StatusMonitorScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val connectionState by viewModel.connectionState.collectAsState()
    val status by viewModel.status.collectAsState()
    val health by viewModel.health.collectAsState()
    val presence by viewModel.presence.collectAsState()
    // Only Connected counts; Connecting and Error both show as not connected.
    val connected = connectionState is ConnectionState.Connected

    Column(modifier = modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("连接：${if (connected) "已连接" else "未连接"}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // Refresh is allowed only while connected.
            Button(onClick = { viewModel.refreshStatus() }, enabled = connected) { Text("刷新") }
        }
        if (!connected) {
            Text("未连接 gateway，连接后显示状态", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Leaves the Column content early, so earlier status data is hidden while
            // disconnected.
            return@Column
        }
        health?.let {
            // ok must be the Boolean true to show healthy. The other health entries are listed
            // without ok.
            Text(
                text = if (it["ok"] == true) "健康：正常" else "健康：异常",
                color = if (it["ok"] == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleSmall,
            )
            // describe prints integral Doubles without .0, so 3.0 shows as 3 and 2.5 stays 2.5.
            Text(describe(it - "ok"), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        Text("状态", style = MaterialTheme.typography.titleSmall)
        // Shows a dash until the first status load.
        Text(status?.let(::describe) ?: "—", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Text("在线客户端（${presence.size}）", style = MaterialTheme.typography.titleSmall)
        // Each presence entry is printed as its own block of key lines.
        presence.forEach { Text(describe(it), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 2.dp)) }
    }
}

/** 每项一行；JSON 数字为整数时去掉 .0。 */
private fun describe(values: Map<String, Any>): String = values.entries.joinToString("\n") { (key, value) ->
    "$key：${if (value is Double && value % 1.0 == 0.0) value.toLong() else value}"
}

/** 模型配置：主模型与其 provider 的 API Key，可分别或同时保存。 */
@Composable
fun ModelConfigScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val models by viewModel.models.collectAsState()
    val primary by viewModel.currentPrimaryModel.collectAsState()
    val keyStatus by viewModel.currentModelKeyStatus.collectAsState()
    val configError by viewModel.configSetError.collectAsState()
    val chosen = remember { mutableStateOf<String?>(null) }
    val apiKey = remember { mutableStateOf("") }
    // A model picked on screen overrides the primary. Before any pick, the radio selection and the
    // key label follow the primary.
    val target = chosen.value ?: primary
    // The provider is the text before the first '/', or the whole ref when there is no '/'.
    val provider = target?.substringBefore('/')

    Column(modifier = modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("当前主模型：${primary ?: "未设置"}", style = MaterialTheme.typography.titleSmall)
        Text(
            text = when (keyStatus) {
                true -> "API Key：已配置"
                false -> "API Key：未配置"
                null -> "API Key：—"
            },
            color = if (keyStatus == false) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        configError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        if (models.isEmpty()) Text("暂无模型（连接 gateway 后显示）", color = MaterialTheme.colorScheme.onSurfaceVariant)
        models.forEach { model ->
            val ref = "${model["provider"]}/${model["id"]}"
            Row(
                modifier = Modifier.fillMaxWidth().selectable(selected = target == ref, onClick = { chosen.value = ref }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = target == ref, onClick = { chosen.value = ref })
                Text("${model["name"] ?: model["id"]}（$ref）")
            }
        }
        TextField(
            value = apiKey.value,
            onValueChange = { apiKey.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("${provider ?: "provider"} 的 API Key") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            // 设为主模型 and 同时保存 need an explicit pick. 保存 Key also works from the primary model's
            // provider when nothing is picked.
            val model = chosen.value
            Button(onClick = { model?.let(viewModel::setPrimaryModel) }, enabled = model != null) { Text("设为主模型") }
            // provider!! and model!! hold because each button is enabled only when that value is
            // non-null. The key is trimmed before saving.
            Button(onClick = { viewModel.setProviderKey(provider!!, apiKey.value.trim()) }, enabled = provider != null && apiKey.value.isNotBlank()) {
                Text("保存 Key")
            }
            Button(onClick = { viewModel.setModelAndKey(model!!, apiKey.value.trim()) }, enabled = model != null && apiKey.value.isNotBlank()) {
                Text("同时保存")
            }
        }
    }
}

/** 技能：gateway 的技能与开关，ClawHub 下载榜与搜索。 */
@Composable
fun SkillManageScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val skills by viewModel.skills.collectAsState()
    val entries by viewModel.skillsEntries.collectAsState()
    val hubSkills by viewModel.clawHubSkills.collectAsState()
    val hubError by viewModel.clawHubError.collectAsState()
    val query = remember { mutableStateOf("") }
    // Loads the ClawHub top list once, when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadTopClawHub() }

    Column(modifier = modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("已安装技能", style = MaterialTheme.typography.titleMedium)
        if (skills.isEmpty()) Text("暂无技能（连接 gateway 后显示）", color = MaterialTheme.colorScheme.onSurfaceVariant)
        skills.forEach { skill ->
            val key = (skill["skillKey"] ?: skill["name"]).toString()
            val enabled = (entries[key] as? Map<*, *>)?.get("enabled") != false
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(skill["name"].toString())
                    Text(skill["description"]?.toString().orEmpty(), style = MaterialTheme.typography.bodySmall)
                }
                // checked comes from entries, not local state, so the switch only moves when
                // skillsEntries changes after the save.
                Switch(checked = enabled, onCheckedChange = { viewModel.setSkillEnabled(key, it) })
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("ClawHub", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索技能") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { viewModel.searchClawHub(query.value) }) { Text("搜索") }
        }
        hubError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The empty message appears only when there is no error, so a failed load shows just the
        // error.
        if (hubError == null && hubSkills.isEmpty()) Text("没有找到技能", color = MaterialTheme.colorScheme.onSurfaceVariant)
        hubSkills.forEach { item ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(item.displayName)
                // The download count is added only when known; summary 'x' with 42 downloads shows
                // 'x · 下载 42'.
                val downloads = item.downloads?.let { " · 下载 $it" }.orEmpty()
                Text("${item.summary.orEmpty()}$downloads", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
