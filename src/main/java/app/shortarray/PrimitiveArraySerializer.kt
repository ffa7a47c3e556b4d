/*
 * Serializes array types as lists and reads them back through a growable builder. Subclasses
 * supply the array's size, the writing of its elements, an empty array with its builder, and the
 * reading of one element into the builder. serialize and deserialize are final and fix the order
 * in which those hooks run.
 */
package app.shortarray

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeCollection

/**
 * Serializes an array [A] of [E] as a list; decoding collects the elements in a builder [B].
 */
@OptIn(ExperimentalSerializationApi::class)
abstract class PrimitiveArraySerializer<E, A, B : ArrayBuilder>(
    elementSerializer: KSerializer<E>
) : KSerializer<A> {

    // e.g. "kotlin.UShortArray", a list of the element's descriptor.
    final override val descriptor: SerialDescriptor = SerialDescriptor(
        "${elementSerializer.descriptor.serialName}Array", listSerialDescriptor(elementSerializer.descriptor)
    )

    protected abstract fun A.collectionSize(): Int

    protected abstract fun emptyShorts(): A

    /**
     * checkIndex is false in sequential decoding, where the indices simply run from 0 until size.
     * It is true when the decoder supplies each index itself.
     */
    protected abstract fun readInto(decoder: CompositeDecoder, index: Int, builder: B, checkIndex: Boolean)

    protected abstract fun A.toBuilder(): B

    protected abstract fun writeElements(encoder: CompositeEncoder, content: A, size: Int)

    final override fun serialize(encoder: Encoder, value: A) {
        val size = value.collectionSize()
        encoder.encodeCollection(descriptor, size) { writeElements(this, value, size) }
    }

    final override fun deserialize(decoder: Decoder): A {
        // The builder always starts from a fresh empty array, never from an earlier value.
        val builder = emptyShorts().toBuilder()
        decoder.decodeStructure(descriptor) {
            // Formats that decode sequentially report the size up front. Capacity is reserved
            // once, and exactly that many elements are read.
            if (decodeSequentially()) {
                val size = decodeCollectionSize(descriptor)
                builder.ensureCapacity(size)
                repeat(size) { readInto(this, it, builder, false) }
            } else {
                // Otherwise indices arrive one at a time until DECODE_DONE. An empty list stops at
                // once and builds an empty array.
                while (true) {
                    val index = decodeElementIndex(descriptor)
                    if (index == CompositeDecoder.DECODE_DONE) break
                    readInto(this, index, builder, true)
                }
            }
        }
        // The cast is unchecked, so build must return an instance of A.
        @Suppress("UNCHECKED_CAST")
        return builder.build() as A
    }
}
