// Stand-in for the engine's messenger: keeps the registered handlers and sends a method call on a
// channel as bytes, giving back the decoded reply.
package stubs

import unnamed.Codecs
import unnamed.Messenger

class EngineMessenger : Messenger {
    private val handlers = HashMap<String, (ByteArray, (ByteArray?) -> Unit) -> Unit>()

    override fun setMessageHandler(channel: String, handler: (message: ByteArray, reply: (ByteArray?) -> Unit) -> Unit) {
        handlers[channel] = handler
    }

    /** Each reply goes to onReply decoded: [value], [code, message, details], or null for notImplemented. */
    fun send(channel: String, method: String, arguments: Any?, onReply: (Any?) -> Unit) {
        handlers.getValue(channel)(Codecs.standard.encode(arrayListOf(method, arguments))) { bytes -> onReply(bytes?.let { Codecs.standard.decode(it) }) }
    }
}
