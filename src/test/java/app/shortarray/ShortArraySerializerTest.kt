/*
 * Checks that ShortArraySerializer writes unsigned shorts as plain JSON numbers and reads them
 * back unchanged.
 */
package app.shortarray

import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalUnsignedTypes::class)
class ShortArraySerializerTest {

    @Test
    fun roundTripsThroughJson() {
        // 13 elements: decoding grows the builder past its first capacity of 10.
        val shorts = ushortArrayOf(0u, 1u, 65535u) + UShortArray(10) { (it + 2).toUShort() }
        val json = Json.encodeToString(ShortArraySerializer, shorts)
        // 65535 appears as 65535 rather than -1, so the values are written unsigned.
        assertEquals("[0,1,65535,2,3,4,5,6,7,8,9,10,11]", json)
        // Compared as ShortArray because assertArrayEquals has no UShortArray overload.
        assertArrayEquals(shorts.asShortArray(), Json.decodeFromString(ShortArraySerializer, json).asShortArray())
    }
}
