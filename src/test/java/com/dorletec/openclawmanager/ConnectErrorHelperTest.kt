/*
 * Checks that ConnectErrorHelper.toChinese turns a raw connect error and an optional code into a
 * Chinese message pair.
 */
package com.dorletec.openclawmanager

import com.dorletec.openclawmanager.ui.ConnectErrorHelper.toChinese
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class ConnectErrorHelperTest {
    @Test
    fun mapsKnownConnectErrorsToChinese() {
        assertEquals("本设备尚未配对，需要在 gateway 上批准", toChinese("pairing required", "NOT_PAIRED").first)
        assertEquals("Token 不匹配或缺失", toChinese("unauthorized: gateway token missing", "INVALID_REQUEST").first)
        // These pass a null code, so the mapping must work from the message text alone.
        assertEquals("Gateway 地址格式不正确", toChinese("java.lang.IllegalArgumentException: Expected URL scheme 'http' or 'https'", null).first)
        assertEquals("无法连接到 gateway", toChinese("java.net.UnknownHostException: yourlocalIP", null).first)
        // A timeout must carry a non-null second element, while unmatched text gets null.
        assertNotNull(toChinese("java.net.SocketTimeoutException: timeout", null).second)
        assertEquals("连接失败：odd" to null, toChinese("odd", null))
    }
}
