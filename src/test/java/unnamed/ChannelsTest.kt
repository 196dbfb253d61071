/*
 * Robolectric tests of the engine channels through a stub messenger: each test registers a
 * handler, sends encoded calls and checks the decoded replies. A reply list of [null] is the
 * no-bytes notImplemented answer, [[x]] is a success carrying x, and an empty list means no reply
 * at all.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import stubs.EngineMessenger

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val messenger = EngineMessenger()

    /**
     * Collects only the replies given while send runs, so a reply made later, such as a held
     * restoration get, is missing from the returned list.
     */
    private fun call(channel: String, method: String, arguments: Any?): List<Any?> {
        val replies = ArrayList<Any?>()
        messenger.send(channel, method, arguments) { replies.add(it) }
        return replies
    }

    @Test
    fun scribeCallsReachTheAppsHandler() {
        val scribe = Dispatcher(messenger)
        assertEquals(listOf(null), call("flutter/scribe", "Scribe.isFeatureAvailable", null))
        scribe.target = object : CallHandler {
            override fun onMethodCall(call: ChannelCall, result: ChannelResult) = result.success(call.method + ":" + call.arguments)
        }
        assertEquals(listOf(listOf("Scribe.isFeatureAvailable:null")), call("flutter/scribe", "Scribe.isFeatureAvailable", null))
    }

    @Test
    fun cursorActivatesTheHostsCursor() {
        val cursor = CursorHandler(messenger)
        val arguments = hashMapOf("kind" to "click")
        assertEquals(emptyList<Any?>(), call("flutter/mousecursor", "activateSystemCursor", arguments))
        val kinds = ArrayList<String?>()
        cursor.controller = CursorController { kinds.add(it) }
        assertEquals(listOf(listOf(true)), call("flutter/mousecursor", "activateSystemCursor", arguments))
        assertEquals(listOf("click"), kinds)
        cursor.controller = CursorController { throw IllegalStateException("no pointer") }
        assertEquals(listOf(listOf("error", "Error when setting cursors: no pointer", null)), call("flutter/mousecursor", "activateSystemCursor", arguments))
        val unhandled = call("flutter/mousecursor", "activateSystemCursor", "click").single() as List<*>
        assertTrue((unhandled[1] as String).startsWith("Unhandled error"))
    }

    @Test
    fun restorationStoresAndAnswersData() {
        val state = RestorationState(messenger, false)
        assertEquals(listOf(listOf(null)), call("flutter/restoration", "put", byteArrayOf(1, 2)))
        val reply = (call("flutter/restoration", "get", null).single() as List<*>).single() as Map<*, *>
        assertEquals(true, reply["enabled"])
        assertArrayEquals(byteArrayOf(1, 2), reply["data"] as ByteArray)
        assertTrue(state.engineRequested)
        assertEquals(listOf(null), call("flutter/restoration", "clear", null))
    }

    @Test
    fun restorationHoldsGetUntilTheEngineHandsDataOver() {
        val state = RestorationState(messenger, true)
        val replies = ArrayList<Any?>()
        messenger.send("flutter/restoration", "get", null) { replies.add(it) }
        assertEquals(emptyList<Any?>(), replies)
        state.setRestorationData(byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), ((replies.single() as List<*>).single() as Map<*, *>)["data"] as ByteArray)
    }

    @Test
    fun permissionResultsAnswerTheEngine() {
        val scribe = Dispatcher(messenger)
        scribe.target = object : CallHandler {
            override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
                val listener: PermissionListener = Dispatcher(result, 0)
                if (call.method == "granted") listener.setValue(true) else listener.notifyPermissionInProgress()
            }
        }
        assertEquals(listOf(listOf(true)), call("flutter/scribe", "granted", null))
        assertEquals(listOf(listOf("permissionRequestInProgress", "Another permission request is already in progress", null)), call("flutter/scribe", "again", null))
    }
}
