// Stand-in for the Umeng analytics SDK (com.umeng.commonsdk.UMConfigure), which no registry here
// serves: it sends nothing and only records that init ran, so runs and tests can see it.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @Volatile
    var initCount = 0
        private set

    /**
     * Every argument is ignored here, unlike Umeng's SDK, whose init uses the app key and channel.
     */
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        initCount++
    }
}
