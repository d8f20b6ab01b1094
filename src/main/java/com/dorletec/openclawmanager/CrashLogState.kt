package com.dorletec.openclawmanager

/**
 * 简单崩溃时记录的 UI 状态，便于 ArrayIndexOutOfBounds 等时定位。
 */
object CrashLogState {
    /**
     * Plain fields with no synchronization; the crash handler reads whatever was last written.
     */
    var lastSelectedTab: Int = 0
    var chatMessagesSize: Int = 0
}
