package com.dorletec.openclawmanager

import android.os.Looper
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the flow's value matches, or fails after the timeout. */
fun <T> StateFlow<T>.await(timeoutMs: Long = 10_000, predicate: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idles the main looper before each read, so work posted to it can update the flow before
        // the predicate checks it.
        shadowOf(Looper.getMainLooper()).idle()
        val current = value
        if (predicate(current)) return current
        check(System.currentTimeMillis() < end) { "timed out; last value: $current" }
        Thread.sleep(10)
    }
}
