/*
 * Plain JUnit tests with no Android runtime for four Dispatcher jobs: a UPC-A barcode encoder,
 * protobuf writers for length-delimited and group fields, a composite message-info source, and a
 * suspending flow-collection step. The writer tests hand in schemas that write field 2 = 5 by hand
 * and compare the exact bytes produced. The flow tests drive continuations by hand through
 * Completion, which records every value it is resumed with.
 */
package unnamed

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.UPCAWriter

import java.io.ByteArrayOutputStream
import java.util.EnumMap

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtoTest {
    private val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)

    @Test
    fun upcABarcodeIsEncoded() {
        // Format code 15 is accepted for UPC-A, while 8 is refused as EAN_13 in the next test.
        val bars = Dispatcher(20).encode("036000291452", 15, hints)
        // Width and height 0 ask ZXing for its minimal size, and the result must match ZXing's own
        // UPCAWriter bit for bit.
        assertEquals(UPCAWriter().encode("036000291452", BarcodeFormat.UPC_A, 0, 0), bars)
    }

    @Test
    fun otherFormatsAndBadCheckDigitsAreRefused() {
        val format = assertThrows(IllegalArgumentException::class.java) { Dispatcher(20).encode("4006381333931", 8, hints) }
        assertEquals("Can only encode UPC-A, but got EAN_13", format.message)
        // The check digit of 036000291452 is 2: the odd positions sum to 14, times 3 gives 42, the
        // even positions add 16, and 58 needs 2 to reach 60, so a final 3 is refused.
        val checksum = assertThrows(IllegalArgumentException::class.java) { Dispatcher(20).encode("036000291453", 15, hints) }
        assertTrue(checksum.message!!.contains("checksum"))
    }

    /** A message with field 2 = 5, written through the writer's output. */
    private val message = object : ProtoMessage, LiteMessage {
        // Two is the size of the body the schemas write, tag 0x10 plus value 0x05, and it becomes
        // the length prefix.
        override fun serializedSize(schema: MessageSchema) = 2
    }

    @Test
    fun messageIsWrittenLengthDelimited() {
        val bytes = ByteArrayOutputStream()
        val writer = Dispatcher(ProtoOutput(bytes))
        writer.writeMessage(16, message, object : MessageSchema {
            override fun writeTo(writer: Dispatcher, message: ProtoMessage) {
                val output = writer.target as ProtoOutput
                output.writeTag(2, 0)
                output.writeLength(5)
            }
        })
        // Field 16 with wire type 2 gives the tag (16<<3)|2 = 130, the varint 0x82 0x01, followed
        // by length 0x02 and the body 0x10 0x05.
        assertArrayEquals(byteArrayOf(0x82.toByte(), 0x01, 0x02, 0x10, 0x05), bytes.toByteArray())
    }

    @Test
    fun nestedMessageIsWrittenAsAGroup() {
        val bytes = ByteArrayOutputStream()
        val writer = Dispatcher(CodedOutput(bytes))
        writer.writeNestedMessage(1, message, object : GroupSchema {
            override fun writeTo(writer: Dispatcher?, message: LiteMessage?) {
                (writer!!.target as ProtoOutput).writeTag(2, 0)
                (writer.target as ProtoOutput).writeLength(5)
            }
        })
        // A group has no length prefix: start tag (1<<3)|3 = 0x0B, the body, then end tag (1<<3)|4
        // = 0x0C.
        assertArrayEquals(byteArrayOf(0x0B, 0x10, 0x05, 0x0C), bytes.toByteArray())
    }

    @Test
    fun messageInfoSourcesFallBackToTheDefault() {
        val composite = Dispatcher(1).target as CompositeInfoSource
        // Exactly two sources are expected, in order, with the generated one first and the default
        // node as the fallback.
        assertArrayEquals(arrayOf<MessageInfoSource>(BasicInfoSource.generated, Dispatcher.defaultNode), composite.sources)
    }

    /** Records what completion is resumed with. */
    private class Completion : Resumable {
        val outcomes = ArrayList<Any?>()
        override fun resume(value: Any?) { outcomes.add(value) }
    }

    @Test
    fun flowIsCollectedIntoTheCallersCollector() {
        val upstream = object : Collectable {
            override fun runSuspending(collector: Collector, continuation: Resumable): Any? {
                collector.emit("a", continuation)
                collector.emit("b", continuation)
                return Unit
            }
        }
        val collected = ArrayList<Any?>()
        // The upstream runs synchronously into the caller's collector, and its return value must
        // come back as the same Unit object.
        assertSame(Unit, Dispatcher(upstream, 0).runSuspending(Collector { value, _ -> collected.add(value) }, Completion()))
        assertEquals(listOf("a", "b"), collected)
    }

    @Test
    fun suspendedFlowResumesAndCompletes() {
        var held: Resumable? = null
        val upstream = object : Collectable {
            override fun runSuspending(collector: Collector, continuation: Resumable): Any? {
                // The continuation is kept so the test can resume it later, and returning
                // COROUTINE_SUSPENDED must make runSuspending return that marker too.
                held = continuation
                return COROUTINE_SUSPENDED
            }
        }
        val flow = Dispatcher(upstream, 0)
        val completion = Completion()
        assertSame(COROUTINE_SUSPENDED, flow.runSuspending(Collector { _, _ -> null }, completion))
        held!!.resume(Unit)
        assertEquals(listOf<Any?>(Unit), completion.outcomes)
        val failure = IllegalStateException("upstream failed")
        // The same flow is run a second time, and resuming with an exception must pass that very
        // object, not a wrapper, to completion.
        flow.runSuspending(Collector { _, _ -> null }, completion)
        held!!.resume(failure)
        assertSame(failure, completion.outcomes[1])
    }

    @Test
    fun badLabelFails() {
        val completion = Completion()
        val step = CollectStep(Dispatcher(null, 0), completion)
        // Label 5 matches no state of the step, so resume must hand completion an
        // IllegalStateException instead of throwing it.
        step.label = 5
        step.resume(Unit)
        assertEquals("call to 'resume' before 'invoke' with coroutine", (completion.outcomes.single() as IllegalStateException).message)
    }
}
