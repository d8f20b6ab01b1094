/*
 * Starts the Umeng SDK at most once per process. It starts only after consent is reported, or at
 * launch when privacy_accepted is already true in the gateway_connection preferences.
 */
package com.dorletec.openclawmanager.analytics

import android.content.Context
import com.umeng.commonsdk.UMConfigure

/**
 * 友盟统计封装。用户同意隐私政策后才调用 [initAfterPrivacyConsent] 完成初始化。
 */
object UmengAnalytics {

    private const val PREFS_GATEWAY = "gateway_connection"
    private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"

    @Volatile
    private var initialized = false

    /**
     * 用户同意隐私政策后调用，完成正式初始化。
     */
    fun initAfterPrivacyConsent(context: Context) {
        if (initialized) return
        synchronized(this) {
            // The second check inside the lock stops two threads that both passed the first check
            // from initialising twice; @Volatile makes the flag visible to the unlocked check.
            if (initialized) return
            // 最后一个参数（推送密钥）传空串
            UMConfigure.init(
                context.applicationContext,
                "YOUR_UMENG_APP_KEY",
                "Umeng",
                UMConfigure.DEVICE_TYPE_PHONE,
                ""
            )
            initialized = true
        }
    }

    /**
     * 启动时若已同意隐私政策，则直接完成初始化。
     */
    fun initIfPrivacyAlreadyAccepted(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_GATEWAY, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)) {
            initAfterPrivacyConsent(context)
        }
    }
}
