/*
 * Collects UShort values in a growable array; the count starts at the wrapped array's length, and
 * construction grows storage to at least ten slots.
 */
package app.shortarray

class ShortArrayBuilder internal constructor(
    private var shorts: UShortArray
) : ArrayBuilder() {

    private var size: Int = shorts.size


    init {
        ensureCapacity(10)
    }


    override fun build() = copyShorts()

    override fun ensureCapacity(requiredCapacity: Int) {

        if (shorts.size < requiredCapacity) {
            // Grows to at least double the current size: 8 slots needing 9 become 16, while 3
            // slots needing 10 become 10.
            shorts = shorts.copyOf(requiredCapacity.coerceAtLeast(shorts.size * 2))
        }
    }

    override fun getSize() = size


    fun append(short: UShort) {
        ensureCapacity()
        shorts[size++] = short
    }

    fun copyShorts() = shorts.copyOf(size)
}
