/*
 * Exercises MessageInbox through the Activity's bridge. Events are read in order after a cursor, a
 * snapshot saved at a cursor stands in for the events before it, and logout empties the inbox.
 * inboxRules covers what append refuses, how members frames collapse, paging at 64 events, which
 * snapshot survives, and the reset flag after an oversized event.
 */
package vip.kaipao.chat

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val web = activity.page()
    private val bridge = activity.bridge()

    /**
     * append answers on a callback from its worker, so the future waits up to 10 s for that
     * answer.
     */
    private fun append(token: String, text: String): Boolean {
        val done = CompletableFuture<Boolean>()
        MessageInbox.append(app, token, text) { done.complete(it) }
        return done.get(10, TimeUnit.SECONDS)
    }

    private fun chat(n: Int) = """{"type":"chat","id":$n}"""

    private fun read(token: String, cursor: Long) = JSONObject(bridge.read(token, cursor))

    @Test
    fun eventsAreReadByCursorAndSnapshotsReplaceThem() {
        // The logged-in token is the one append and read accept.
        bridge.login("inbox-a")
        for (n in 1..3) assertTrue(append("inbox-a", chat(n)))
        val first = read("inbox-a", 0)
        assertEquals(3, first.getJSONArray("events").length())
        assertEquals(1, first.getJSONArray("events").getJSONObject(0).getInt("id"))
        val cursor = first.getLong("cursor")
        assertTrue(append("inbox-a", chat(4)))
        val next = read("inbox-a", cursor)
        assertEquals(1, next.getJSONArray("events").length())
        assertEquals(4, next.getJSONArray("events").getJSONObject(0).getInt("id"))

        // The snapshot is saved at the cursor after event 3. Reading from 0 then gives the
        // snapshot plus only event 4.
        bridge.save("inbox-a", cursor, """{"seen":3}""")
        val start = read("inbox-a", 0)
        assertEquals(3, start.getJSONObject("snapshot").getInt("seen"))
        assertEquals(1, start.getJSONArray("events").length())

        bridge.readAsync("inbox-a", cursor, "onRead")
        read("inbox-a", cursor) // the worker has answered once this returns
        ShadowLooper.idleMainLooper()
        // The result arrives as a quoted JS string, so the call starts with onRead(" followed by
        // escaped JSON.
        assertTrue(web.lastEvaluatedJavascript.startsWith("onRead(\"{\\\"cursor\\\":"))

        bridge.logout()
        assertEquals("", bridge.read("inbox-a", 0))
        bridge.login("inbox-a")
        val empty = read("inbox-a", 0)
        assertEquals(0, empty.getJSONArray("events").length())
        assertTrue(empty.isNull("snapshot"))
    }

    @Test
    fun inboxRules() {
        bridge.login("inbox-b")
        // Unknown frame types and tokens other than the logged-in one are rejected.
        assertFalse(append("inbox-b", """{"type":"bogus"}"""))
        assertFalse(append("someone-else", chat(1)))

        // Two members frames leave only the latest, the one with n=2.
        for (n in 1..2) assertTrue(append("inbox-b", """{"type":"members","n":$n}"""))
        val members = read("inbox-b", 0).getJSONArray("events")
        assertEquals(1, members.length())
        assertEquals(2, members.getJSONObject(0).getInt("n"))

        // With 65 chats stored, the first page stops at 64 events and sets more. The page after
        // its cursor has nothing further to flag.
        for (n in 1..65) assertTrue(append("inbox-b", chat(n)))
        val page = read("inbox-b", 0)
        assertEquals(64, page.getJSONArray("events").length())
        assertTrue(page.getBoolean("more"))
        assertFalse(read("inbox-b", page.getLong("cursor")).getBoolean("more"))

        // Neither the save at the older cursor 5 nor the 2 MB snapshot at 20 replaces the snapshot
        // saved at 10.
        bridge.save("inbox-b", 10, """{"at":10}""")
        bridge.save("inbox-b", 5, """{"at":5}""")
        bridge.save("inbox-b", 20, "{\"at\":\"" + "x".repeat(2 * 1024 * 1024) + "\"}")
        assertEquals(10, read("inbox-b", 0).getJSONObject("snapshot").getInt("at"))

        bridge.login("inbox-c")
        assertTrue(append("inbox-c", chat(1)))
        val cursor = read("inbox-c", 0).getLong("cursor")
        // A 16 MB event is accepted, but a reader at the old cursor then gets reset, no events and
        // a cursor past the old one.
        assertTrue(append("inbox-c", "{\"type\":\"chat\",\"text\":\"" + "y".repeat(16 * 1024 * 1024) + "\"}"))
        val trimmed = read("inbox-c", cursor)
        assertTrue(trimmed.getBoolean("reset"))
        assertEquals(0, trimmed.getJSONArray("events").length())
        assertTrue(trimmed.getLong("cursor") > cursor)
    }
}
