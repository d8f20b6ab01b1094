/*
 * Builds the main Compose screen: a top bar with a menu, a scrollable header for picking a profile
 * and entering the gateway address and token, connect controls with error and pairing details, and
 * a four-tab content area below. Data comes from StateFlows on MainViewModel collected as Compose
 * state, and profile, connection and text-field actions go to MainViewModel methods, so the screen
 * keeps only view-local flags such as the selected tab and which dialog or sheet is open. Tab
 * clicks write a pending value that an effect later applies, and other effects mirror the selected
 * tab and chat count into CrashLogState. A privacy dialog, a contact dialog and an FAQ bottom
 * sheet are drawn after the Scaffold whenever their flags are set.
 */
package com.dorletec.openclawmanager.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorletec.openclawmanager.CrashLogState
import com.dorletec.openclawmanager.data.gateway.ConnectionState
import com.dorletec.openclawmanager.ui.screens.ChatScreen
import com.dorletec.openclawmanager.ui.screens.ModelConfigScreen
import com.dorletec.openclawmanager.ui.screens.SkillManageScreen
import com.dorletec.openclawmanager.ui.screens.StatusMonitorScreen
import kotlinx.coroutines.delay

/**
 * Root composable for the screen; it takes the view model rather than individual values, and every
 * nested screen under the tabs receives the same view model instance.
 */
@Composable
fun MainScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // Index of the tab whose content is shown, 0 to 3; it starts at 0, so the chat tab is shown
    // and its restore effect runs on first composition.
    val selectedTab = remember { mutableStateOf(0) }
    // Holds a tab index that has been clicked but not yet applied; null means nothing is pending.
    val pendingTabSelection = remember { mutableStateOf<Int?>(null) }
    val showFaqSheet = remember { mutableStateOf(false) }
    val privacyAccepted by viewModel.privacyAccepted.collectAsState()
    // Seeded only once from the first collected value; the effect keyed on privacyAccepted keeps
    // it in step when the flow changes later.
    val showPrivacyDialog = remember { mutableStateOf(!privacyAccepted) }
    val chatMessages by viewModel.chatMessages.collectAsState()
    // Keying the crash-log effect on the count instead of the list means it reruns only when
    // messages are added or removed, not when the list changes with the same size.
    val chatMessagesSize = chatMessages.size
    val profiles by viewModel.profiles.collectAsState()
    val activeProfileId by viewModel.activeProfileId.collectAsState()
    val showMoreMenu = remember { mutableStateOf(false) }
    val showContactDialog = remember { mutableStateOf(false) }

    // Keyed on the pending value, so each click restarts this effect; a second click within the
    // wait cancels the first and only the last index is applied. Resetting to null restarts the
    // effect once more, and the let skips that run, which also lets a later click on the same
    // index work again.
    LaunchedEffect(pendingTabSelection.value) {
        pendingTabSelection.value?.let { tab ->
            // Apply the pending tab switch after a short delay
            delay(50)
            selectedTab.value = tab
            pendingTabSelection.value = null
        }
    }
    // Persist last selected tab for crash diagnostics
    LaunchedEffect(selectedTab.value) {
        CrashLogState.lastSelectedTab = selectedTab.value
        // Every switch back to the chat tab, including the initial composition with tab 0, asks
        // the view model to restore chat messages.
        if (selectedTab.value == 0) viewModel.restoreChatMessages()
    }
    // Persist chat message count for crash diagnostics
    LaunchedEffect(chatMessagesSize) {
        CrashLogState.chatMessagesSize = chatMessagesSize
    }

    LaunchedEffect(privacyAccepted) {
        // Reopens the dialog if the collected flag turns false again and hides it once the flag
        // turns true.
        showPrivacyDialog.value = !privacyAccepted
    }

    val gatewayUrl by viewModel.gatewayUrl.collectAsState()
    val authToken by viewModel.authToken.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val pairingRequestId by viewModel.pairingRequestId.collectAsState()
    val lastConnectErrorCode by viewModel.lastConnectErrorCode.collectAsState()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("OpenClaw 管理") },
                actions = {
                    IconButton(onClick = { showMoreMenu.value = true }) {
                        // The content description names all three menu entries, because the icon
                        // opens the menu that lists them.
                        Icon(Icons.Default.MoreVert, contentDescription = "更多：联系开发者、问题归因、联系我们")
                    }
                    DropdownMenu(
                        expanded = showMoreMenu.value,
                        onDismissRequest = { showMoreMenu.value = false },
                    ) {
                        // Closes the menu first and then sets the flag that shows the contact
                        // dialog drawn below the Scaffold.
                        DropdownMenuItem(
                            text = { Text("联系开发者") },
                            onClick = {
                                showMoreMenu.value = false
                                showContactDialog.value = true
                            },
                        )
                        // Opens the same FAQ bottom sheet that the connect row's help button
                        // opens.
                        DropdownMenuItem(
                            text = { Text("问题归因") },
                            onClick = {
                                showMoreMenu.value = false
                                showFaqSheet.value = true
                            },
                        )
                        // Calls openContact directly with no dialog in between; the contact
                        // dialog's second button makes the same call.
                        DropdownMenuItem(
                            text = { Text("联系我们") },
                            onClick = {
                                showMoreMenu.value = false
                                openContact(context)
                            },
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ),
            )
        },
        modifier = modifier.fillMaxSize(),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Only this header column scrolls vertically; the tab row and tab content sit outside
            // it in the outer column.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The whole profile section, including the add button, is hidden when the profile
                // list is empty.
                if (profiles.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When activeProfileId matches no profile, the label falls back to the
                        // first profile's name; first() cannot throw here because this block runs
                        // only for a non-empty list.
                        val active = profiles.firstOrNull { it.id == activeProfileId }
                        Text(
                            text = "当前龙虾：${active?.name ?: profiles.first().name}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The switch button appears only with two or more profiles, since with one
                        // there is nothing to cycle to.
                        if (profiles.size > 1) {
                            TextButton(onClick = { viewModel.switchToNextProfile() }) {
                                Text("切换")
                            }
                        }
                    }

                    Spacer(Modifier.height(6.dp))

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        profiles.forEach { p ->
                            val selected = p.id == activeProfileId
                            // The active profile gets the default button colours and every other
                            // profile uses the surfaceVariant pair, the same colours as the add
                            // button, so only the active one stands out.
                            Button(
                                onClick = { viewModel.selectProfile(p.id) },
                                colors = if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                ),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The avatar is drawn only when avatarDataUrl is non-null;
                                    // avatarUrl is passed along but never decides whether an
                                    // avatar appears.
                                    if (p.meta.avatarDataUrl != null) {
                                        Avatar(
                                            avatarDataUrl = p.meta.avatarDataUrl,
                                            avatarUrl = p.meta.avatarUrl,
                                            size = 18.dp,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                    }
                                    Text(p.name)
                                }
                            }
                        }
                        Button(
                            onClick = { viewModel.addProfile() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        ) {
                            Text("添加龙虾")
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                }

                Text(
                    text = "Gateway 地址",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The field shows the collected gatewayUrl and sends each edit to setGatewayUrl,
                // so what appears is whatever value the view model emits back.
                TextField(
                    value = gatewayUrl,
                    onValueChange = viewModel::setGatewayUrl,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("如 ws://192.168.1.100:18789") },
                    singleLine = true,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Gateway Token（可选）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Controlled in the same way as the address field, through setAuthToken and the
                // authToken flow.
                TextField(
                    value = authToken,
                    onValueChange = viewModel::setAuthToken,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("与 gateway 端 token 一致") },
                    singleLine = true,
                )

                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the Connected state shows disconnect and reconnect; every other state,
                    // including Error, shows connect plus the link to the FAQ sheet.
                    if (connectionState is ConnectionState.Connected) {
                        Button(onClick = { viewModel.disconnect() }) {
                            Text("断开")
                        }
                        // A Spacer padded by 8dp on every side takes 16dp of width, which is the
                        // gap between the two buttons.
                        Spacer(Modifier.padding(8.dp))
                        TextButton(onClick = { viewModel.reconnect() }) {
                            Text("重连")
                        }
                    } else {
                        Button(onClick = { viewModel.connect() }) {
                            Text("连接")
                        }
                        Spacer(Modifier.padding(8.dp))
                        TextButton(onClick = { showFaqSheet.value = true }) {
                            Text("无法连接？")
                        }
                    }
                }

                // errorMessage is collected separately from connectionState, so this text with its
                // retry button and the Error-state details below can both appear at once.
                errorMessage?.let { message ->
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { viewModel.retryConnection() }) { Text("重试") }
                }

                // Empty unless the state is Error with a message; the safe cast and orEmpty turn
                // any other state, or a null message, into an empty string, so the block below is
                // skipped.
                val errorDetail = (connectionState as? ConnectionState.Error)?.message.orEmpty()
                if (errorDetail.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // The helper receives both the raw error text and the last connect error code
                    // and returns a summary and an optional solution; only the summary is always
                    // shown.
                    val (summary, solution) = ConnectErrorHelper.toChinese(errorDetail, lastConnectErrorCode)
                    Text(
                        text = summary,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The solution line and its spacer are drawn only when the helper returns one.
                    if (solution != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = solution,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The row appears only while the view model holds a pairing request id, and its
                // copy button writes that id to the clipboard.
                pairingRequestId?.let { requestId ->
                    Spacer(Modifier.height(10.dp))
                    PairingRequestIdRow(requestId) { copyToClipboard(context, it) }
                }
            }

            // The highlight follows selectedTab, not the pending value, so it moves only when the
            // effect applies the click.
            TabRow(selectedTabIndex = selectedTab.value) {
                // A click only records the index; the switch happens later in the pending-tab
                // effect.
                Tab(selected = selectedTab.value == 0, onClick = { pendingTabSelection.value = 0 }) {
                    Text("对话")
                }
                Tab(selected = selectedTab.value == 1, onClick = { pendingTabSelection.value = 1 }) {
                    Text("状态监控")
                }
                Tab(selected = selectedTab.value == 2, onClick = { pendingTabSelection.value = 2 }) {
                    Text("模型配置")
                }
                Tab(selected = selectedTab.value == 3, onClick = { pendingTabSelection.value = 3 }) {
                    Text("技能")
                }
            }

            // Any index outside 0 to 3 would show no content, but the tab clicks only ever set
            // these four values.
            when (selectedTab.value) {
                // weight(1f) gives the chosen tab screen the height left over below the header and
                // the tab row.
                0 -> ChatScreen(viewModel, modifier = Modifier.weight(1f))
                1 -> StatusMonitorScreen(viewModel, modifier = Modifier.weight(1f))
                2 -> ModelConfigScreen(viewModel, modifier = Modifier.weight(1f))
                3 -> SkillManageScreen(viewModel, modifier = Modifier.weight(1f))
            }
        }
    }

    if (showPrivacyDialog.value) {
        // The empty onDismissRequest keeps the dialog open on outside taps and back presses, so it
        // closes only through the agree button or the exit button.
        AlertDialog(
            onDismissRequest = { /* 不可取消，必须选择是否同意 */ },
            title = { Text("隐私政策与用户协议") },
            text = {
                Column {
                    Text(
                        text = "欢迎使用 OpenClaw 管理。请阅读并知悉我们的隐私政策与用户协议。使用本应用即表示您同意相关条款。",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both links call helpers with the current context and leave the dialog
                        // open.
                        TextButton(onClick = { openPrivacyPolicy(context) }) {
                            Text("查看《隐私政策》")
                        }
                        TextButton(onClick = { openUserAgreement(context) }) {
                            Text("查看《用户协议》")
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.setPrivacyAccepted(true)
                        showPrivacyDialog.value = false
                    },
                ) {
                    // The agree action stores acceptance in the view model and also clears the
                    // local flag at once, so the dialog closes before the collected flag updates.
                    Text("同意")
                }
            },
            dismissButton = {
                TextButton(onClick = { exitApp(context) }) {
                    Text("退出")
                }
            },
        )
    }

    // Shown from the first menu entry; tapping outside or the acknowledge button closes it.
    if (showContactDialog.value) {
        AlertDialog(
            onDismissRequest = { showContactDialog.value = false },
            title = { Text("联系开发者") },
            text = {
                Text(
                    text = "QQ群号：123456789",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                Button(onClick = { showContactDialog.value = false }) {
                    Text("知道了")
                }
            },
            dismissButton = {
                Button(onClick = { openContact(context) }) {
                    // openContact is called while the dialog stays open, because this button does
                    // not clear showContactDialog.
                    Text("立即联系")
                }
            },
        )
    }

    if (showFaqSheet.value) {
        // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a
        // half-height state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Dismissing by swipe or outside tap and pressing the acknowledge button both clear the
        // same flag.
        ModalBottomSheet(
            onDismissRequest = { showFaqSheet.value = false },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp)
                    .padding(bottom = 32.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = "连接常见问题",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(16.dp))
                // Each section is destructured into a title and body; a 16dp gap goes before every
                // section except the first, which already follows the heading's spacer.
                FaqContent.sections.forEachIndexed { index, (title, body) ->
                    if (index > 0) Spacer(Modifier.height(16.dp))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = body,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { showFaqSheet.value = false },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("知道了")
                }
            }
        }
    }
}

/**
 * Returns silently when the clipboard service is not available as a ClipboardManager, so nothing
 * is copied and no error is shown.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // "OpenClaw" is the clip's label; the copied content is only the given text.
    clip.setPrimaryClip(ClipData.newPlainText("OpenClaw", text))
}

/**
 * Shows the pairing request id under a caption with a copy button; the id text is also selectable,
 * and the copy action is passed in so that this row does not touch the clipboard itself.
 */
@Composable
private fun PairingRequestIdRow(requestId: String, onCopy: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "配对请求 ID（用于在电脑执行 openclaw devices approve）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets a long id take the free width and pushes the copy button to the
            // right edge.
            SelectionContainer(modifier = Modifier.weight(1f)) {
                Text(
                    text = requestId,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.padding(4.dp))
            // Passes the same requestId that is displayed to the caller's onCopy.
            TextButton(onClick = { onCopy(requestId) }) {
                Text("复制")
            }
        }
    }
}
