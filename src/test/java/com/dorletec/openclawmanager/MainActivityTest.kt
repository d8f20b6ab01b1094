/*
 * Exercises MainActivity through the Compose test rule on Robolectric. It covers the privacy
 * dialog and its links, consent, exit, the saved address and token, profiles, the overflow menu
 * and tab tracking. Started intents are read back from the shadow activity. Persistence is checked
 * by a fresh MainViewModel on the same application, which sees only what was stored.
 */
package com.dorletec.openclawmanager

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dorletec.openclawmanager.ui.MainViewModel
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun clickText(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Robolectric removes the intent it returns, so successive calls check successive launches.
     */
    private fun nextIntent(): Intent = shadowOf(rule.activity).nextStartedActivity

    private fun restartedViewModel() = MainViewModel(rule.activity.application)

    @Test
    fun startShowsMainScreenWithPrivacyDialog() {
        rule.onNodeWithText("OpenClaw 管理").assertExists()
        rule.onNodeWithText("隐私政策与用户协议").assertExists()
    }

    @Test
    fun privacyLinksOpenAndConsentStartsAnalytics() {
        clickText("查看《隐私政策》")
        assertEquals(Intent.ACTION_VIEW, nextIntent().action)
        clickText("查看《用户协议》")
        assertEquals(Intent.ACTION_VIEW, nextIntent().action)
        clickText("同意")
        rule.onNodeWithText("隐私政策与用户协议").assertDoesNotExist()
        // Consent must also trigger UMConfigure initialisation and be stored, as the fresh view
        // model shows.
        assertTrue(UMConfigure.initCount > 0)
        assertTrue(restartedViewModel().privacyAccepted.value)
    }

    @Test
    fun exitFinishesActivity() {
        clickText("退出")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun addressAndTokenSurviveRestart() {
        // The privacy dialog is shown at start, so it is accepted before the screen below is used.
        clickText("同意")
        // The first two text inputs are the address field and the token field, in that order.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("ws://127.0.0.1:18789")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret")
        val restarted = restartedViewModel()
        assertEquals("ws://127.0.0.1:18789", restarted.gatewayUrl.value)
        assertEquals("secret", restarted.authToken.value)
    }

    @Test
    fun profilesAddSwitchAndKeepTheirOwnAddress() {
        clickText("同意")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("ws://first:1")
        clickText("添加龙虾")
        rule.onNodeWithText("当前龙虾：龙虾2").assertExists()
        // A new profile starts on the default address instead of copying the current one.
        rule.onNodeWithText("ws://yourlocalIP:18789").assertExists()
        clickText("切换")
        rule.onNodeWithText("当前龙虾：龙虾1").assertExists()
        rule.onNodeWithText("ws://first:1").assertExists()
        rule.onAllNodesWithText("龙虾2")[0].performClick()
        rule.onNodeWithText("当前龙虾：龙虾2").assertExists()
        // The active profile id must be stored, so a fresh view model sees the second profile as
        // active.
        assertEquals(restartedViewModel().activeProfileId.value, restartedViewModel().profiles.value[1].id)
    }

    @Test
    fun menuOpensContactDialogFaqAndContactIntent() {
        clickText("同意")
        val menu = rule.onNodeWithContentDescription("更多：联系开发者、问题归因、联系我们")
        menu.performClick()
        clickText("联系开发者")
        rule.onNodeWithText("QQ群号：123456789").assertExists()
        clickText("立即联系")
        // The contact intent's data must carry the group number shown in the dialog.
        assertTrue(nextIntent().dataString!!.contains("123456789"))
        clickText("知道了")
        menu.performClick()
        clickText("问题归因")
        rule.onNodeWithText("连接常见问题").assertExists()
        clickText("知道了")
        menu.performClick()
        clickText("联系我们")
        assertEquals(Intent.ACTION_VIEW, nextIntent().action)
    }

    @Test
    fun crashStateFollowsSelectedTab() {
        clickText("同意")
        clickText("模型配置")
        // Advancing the Compose clock lets the tab change settle before the check.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("设为主模型").assertExists()
        // The model tab is expected to be recorded as index 2.
        assertEquals(2, CrashLogState.lastSelectedTab)
    }
}
