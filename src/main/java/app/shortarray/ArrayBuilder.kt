package app.shortarray

/**
 * Growable storage that a [PrimitiveArraySerializer] fills while decoding; [build] gives the array.
 */
abstract class ArrayBuilder {

    abstract fun build(): Any

    abstract fun ensureCapacity(requiredCapacity: Int = getSize() + 1)

    abstract fun getSize(): Int
}
