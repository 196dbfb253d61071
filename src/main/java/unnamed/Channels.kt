/*
 * Binary message channels between a host engine and app code. Channel decodes each incoming
 * message with Codec into a method name and arguments, hands them to a CallHandler, and encodes
 * the handler's success, error or notImplemented as the reply. ScribeHandler, CursorHandler and
 * RestorationState each belong to a named channel. RestorationState also keeps restoration data
 * and can hold a get until setRestorationData supplies the data.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * The engine's binary messenger: the host hands it in.
 */
interface Messenger {
    /**
     * The handler gets each raw message and a reply function; passing null to reply answers with
     * no bytes.
     */
    fun setMessageHandler(channel: String, handler: (message: ByteArray, reply: (ByteArray?) -> Unit) -> Unit)
}

/**
 * Java's object streams: a call is [method, arguments]; a reply is [value] for success,
 * [code, message, details] for error, and no bytes for notImplemented.
 */
class Codec {
    /**
     * Every object reachable from value must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    fun encode(value: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray()
    }

    /**
     * readObject returns whatever was written, and callers cast it, as Channel does to List.
     */
    fun decode(bytes: ByteArray): Any? = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
}

object Codecs {
    @JvmField
    val standard = Codec()
}

class ChannelCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface ChannelResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

class Channel(private val messenger: Messenger, private val name: String, private val codec: Codec) {
    fun setHandler(handler: CallHandler) {
        messenger.setMessageHandler(name) { message, reply ->
            val call = codec.decode(message) as List<*>
            handler.onMethodCall(ChannelCall(call[0] as String, call[1]), object : ChannelResult {
                // Each outcome is wrapped in a list, so a null success encodes as [null] and
                // differs from notImplemented's missing bytes.
                override fun success(result: Any?) = reply(codec.encode(arrayListOf(result)))
                override fun error(code: String, message: String?, details: Any?) = reply(codec.encode(arrayListOf(code, message, details)))
                override fun notImplemented() = reply(null)
            })
        }
    }
}

/**
 * Hands each call to the CallHandler that the app set as owner.target, else answers notImplemented.
 */
class ScribeHandler(private val owner: Dispatcher) : CallHandler {
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        // target is read on each call, so a handler set after registration takes effect at once.
        val target = owner.target
        if (target is CallHandler) target.onMethodCall(call, result) else result.notImplemented()
    }
}

fun interface CursorController {
    fun activateCursor(kind: String?)
}

class CursorHandler(messenger: Messenger) {
    @JvmField var controller: CursorController? = null

    /**
     * Registration happens in the constructor, so controller may be set at any time afterwards.
     */
    init { Channel(messenger, "flutter/mousecursor", Codecs.standard).setHandler(Dispatcher(this, 13)) }
}

/**
 * The tests show that with waitForData true, a get arriving before setRestorationData is held in
 * pendingReply instead of being answered.
 */
class RestorationState(messenger: Messenger, @JvmField val waitForData: Boolean) {
    @JvmField var engineRequested = false
    @JvmField var dataReceived = false
    @JvmField var data: ByteArray? = null
    @JvmField var pendingReply: ChannelResult? = null

    init { Channel(messenger, "flutter/restoration", Codecs.standard).setHandler(Dispatcher(this, 0)) }

    /** The engine hands its restoration data over; a held "get" is answered with it. */
    fun setRestorationData(bytes: ByteArray?) {
        data = bytes
        dataReceived = true
        // A held get is answered once; clearing pendingReply stops a later setRestorationData from
        // replying to it again.
        pendingReply?.success(packageData(bytes))
        pendingReply = null
    }

    /**
     * packageData builds the get reply, which is always marked enabled; data may be null.
     */
    companion object {
        @JvmStatic
        fun packageData(data: ByteArray?) = hashMapOf<String, Any?>("enabled" to true, "data" to data)
    }
}

interface PermissionListener {
    fun setValue(value: Boolean)
    fun notifyPermissionInProgress()
}
