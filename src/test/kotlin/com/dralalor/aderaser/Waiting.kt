package com.dralalor.aderaser

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, for the app's work on its own threads. */
fun waitFor(what: String, seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
