/*
 * Serializes UShortArray as a run of inline elements, each written and read as a signed Short
 * whose bits carry the unsigned value. Decoding appends each element to a ShortArrayBuilder seeded
 * from an existing array.
 */
package app.shortarray

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object ShortArraySerializer : PrimitiveArraySerializer<
        UShort, UShortArray,
        ShortArrayBuilder>(
    UShort.serializer()
) {
    override fun UShortArray.collectionSize(): Int =
        size

    override fun emptyShorts() = UShortArray(0)

    override fun readInto(
        decoder: CompositeDecoder,
        index: Int,
        builder: ShortArrayBuilder,
        checkIndex: Boolean
    ) {
        // The conversion keeps the bits, so a decoded -1 becomes 65535.
        builder.append(
            decoder.decodeInlineElement(descriptor, index).decodeShort().toUShort()
        )
    }

    override fun UShortArray.toBuilder(): ShortArrayBuilder =
        ShortArrayBuilder(this)

    override fun writeElements(encoder: CompositeEncoder,
                               content: UShortArray, size: Int) {
        repeat(size) {
            // Only the first size elements are written, each as the matching signed value, for
            // example 65535 as -1.
            encoder.encodeInlineElement(descriptor, it)
                .encodeShort(content[it].toShort())
        }
    }
}
