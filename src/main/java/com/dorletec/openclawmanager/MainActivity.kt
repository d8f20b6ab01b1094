/*
 * Sets up the app's only Compose screen. onCreate installs a process-wide crash logger once, turns
 * on edge-to-edge drawing and starts analytics if privacy was already accepted. It then builds
 * MainViewModel through its factory and passes it to MainScreen.
 */
package com.dorletec.openclawmanager

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorletec.openclawmanager.analytics.UmengAnalytics
import com.dorletec.openclawmanager.di.MainViewModelFactory
import com.dorletec.openclawmanager.ui.MainScreen
import com.dorletec.openclawmanager.ui.MainViewModel
import com.dorletec.openclawmanager.ui.theme.OpenClawManagerTheme

class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "OpenClawCrash"
        /**
         * Kept in the companion so it outlives activity recreation; without it, each new onCreate
         * would wrap the previous handler in another layer.
         */
        private var crashHandlerInstalled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 崩溃时打一行 Tag，方便 adb logcat -s OpenClawCrash 快速过滤
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        if (!crashHandlerInstalled) Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e(TAG, "Uncaught exception: ${e.javaClass.simpleName} ${e.message}", e)
            // Only this exception type also logs the tab and message count kept in CrashLogState,
            // plus at most 800 characters of the stack.
            if (e is ArrayIndexOutOfBoundsException) {
                Log.e(TAG, "ArrayIndexOutOfBounds: length/index in message; lastSelectedTab=${CrashLogState.lastSelectedTab}, chatMessagesSize=${CrashLogState.chatMessagesSize}")
                Log.e(TAG, "Stack: ${e.stackTraceToString().take(800)}")
            }
            // Hands the exception to the earlier handler so the normal crash handling still runs;
            // if there was none, only the log lines are written.
            defaultHandler?.uncaughtException(t, e)
        }
        crashHandlerInstalled = true
        enableEdgeToEdge()
        UmengAnalytics.initIfPrivacyAlreadyAccepted(this)
        setContent {
            OpenClawManagerTheme {
                val factory = MainViewModelFactory(application)
                // viewModel() keeps one instance per activity across recompositions and
                // configuration changes, so the factory only builds it the first time.
                val viewModel: MainViewModel = viewModel(factory = factory)
                MainScreen(viewModel = viewModel, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
