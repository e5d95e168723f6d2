package vip.kaipao.chat

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [condition] holds, while other threads (sockets, the inbox) work. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}
