/*
 * Helpers for barcode encoding, protobuf-style output and a hand-driven suspend step. Barcode
 * formats arrive as integers one above BarcodeFormat's ordinal. ProtoOutput writes field tags and
 * base-128 varints to a stream. CollectStep resumes a Collectable and passes its outcome, or a
 * thrown Throwable, to a completion, where Results.throwOnFailure can rethrow it.
 */
package unnamed

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.EAN13Writer

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import java.io.OutputStream
import java.util.EnumMap

interface BarcodeEncoder {
    fun encode(contents: String, barcodeFormat: Int, map: EnumMap<*, *>): BitMatrix?
}

/** Format numbers are zxing's BarcodeFormat ordinal + 1. */
object FormatNames {
    /**
     * For example, 1 gives the first enum constant, while 0 or a number past the last constant
     * throws ArrayIndexOutOfBoundsException.
     */
    @JvmStatic
    fun nameOf(n: Int) = BarcodeFormat.values()[n - 1].name
}

class EanEncoder(kind: Int) {
    /**
     * Width and height 0 ask the writer for its smallest size. EAN13Writer accepts only the EAN-13
     * format and throws IllegalArgumentException for any other.
     */
    @Suppress("UNCHECKED_CAST")
    fun encode(contents: String, format: Int, hints: EnumMap<*, *>): BitMatrix =
        EAN13Writer().encode(contents, BarcodeFormat.values()[format - 1], 0, 0, hints as Map<EncodeHintType, *>)
}

open class ProtoOutput(private val out: OutputStream) {
    @JvmField var writer: Dispatcher? = null

    /**
     * A tag is the field number shifted left by 3, with the wire type in the low three bits; field
     * 1 with wire type 2 gives 10, written as the single byte 0x0A.
     */
    fun writeTag(field: Int, wireType: Int) = writeLength((field shl 3) or wireType)

    /** A varint. */
    fun writeLength(n: Int) {
        // Writes seven bits per byte, lowest first, with the high bit set while more bytes follow;
        // 300 becomes 0xAC then 0x02. ushr shifts in zeros, so a negative n ends after five bytes
        // instead of looping.
        var v = n
        while (v and 0x7F.inv() != 0) {
            out.write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        out.write(v)
    }
}

class CodedOutput(out: OutputStream) : ProtoOutput(out)

interface ProtoMessage {
    fun serializedSize(schema: MessageSchema): Int
}

interface MessageSchema {
    fun writeTo(writer: Dispatcher, message: ProtoMessage)
}

interface LiteMessage

interface GroupSchema {
    fun writeTo(writer: Dispatcher?, message: LiteMessage?)
}

interface MessageInfoSource

/**
 * generated is one shared instance with kind 0.
 */
class BasicInfoSource(@JvmField val kind: Int) : MessageInfoSource {
    companion object {
        @JvmField
        val generated = BasicInfoSource(0)
    }
}

class CompositeInfoSource : MessageInfoSource {
    /**
     * Empty until sources is assigned.
     */
    @JvmField var sources: Array<MessageInfoSource> = emptyArray()
}

interface Collectable {
    fun runSuspending(collector: Collector, continuation: Resumable): Any?
}

fun interface Collector {
    fun emit(value: Any?, continuation: Resumable): Any?
}

interface Resumable {
    fun resume(value: Any?)
}

/**
 * Completions here receive a Throwable as their value on failure; throwOnFailure rethrows it and
 * ignores any other value.
 */
object Results {
    @JvmStatic
    fun throwOnFailure(result: Any?) { if (result is Throwable) throw result }
}

/**
 * Forwards each value and continuation unchanged to the wrapped collector.
 */
class MappingCollector(private val collector: Collector, kind: Int) : Collector {
    override fun emit(value: Any?, continuation: Resumable) = collector.emit(value, continuation)
}

/**
 * A suspended collection: resume stores the value, marks the label as resumed and runs the owner
 * again; unless that suspends, completion gets the outcome (a Throwable when it failed).
 */
class CollectStep(private val owner: Collectable, private val completion: Resumable) : Resumable {
    /**
     * The sign bit marks a resumed call while the low bits keep the step number; for example,
     * label 1 becomes 0x80000001.
     */
    @JvmField var label = 0
    @JvmField var result: Any? = null

    override fun resume(value: Any?) {
        result = value
        label = label or Int.MIN_VALUE
        // A resumed collection only finishes, so it emits nothing.
        val outcome = try { owner.runSuspending(Collector { _, _ -> Unit }, this) } catch (th: Throwable) { th }
        // COROUTINE_SUSPENDED means the owner will resume this step again later, so completion is
        // not called yet.
        if (outcome != COROUTINE_SUSPENDED) completion.resume(outcome)
    }
}
