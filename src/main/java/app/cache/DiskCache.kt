package app.cache

import dd.f_2
import dd.j_2
import dd.p0_2
import rb.k0_2

/**
 * Cache entries are stored under hashed keys, and each entry holds two files.
 */
class DiskCache(
    val maxSize: Long,
    val directory: p0_2,
    override val fileSystem: j_2,
    taskRunner: k0_2
) : Cache {

    private class DiskCacheSnapshot(private val snapshot: DiskLruCache.DiskSnapshot) : Cache.CacheSnapshot {

        /**
         * A null editor from the snapshot is returned as null rather than wrapped.
         */
        override fun edit(): DiskCacheEditor? = snapshot.edit()?.run(::DiskCacheEditor)
        override fun close() = snapshot.close()

        /**
         * Indices 0 and 1 match the two-files-per-entry layout given to lruCache.
         */
        override val metadataFile: p0_2
            get() = snapshot.getFile(0)

        override val dataFile: p0_2
            get() = snapshot.getFile(1)
    }

    private class DiskCacheEditor(private val editor: DiskLruCache.DiskEditor) : Cache.CacheEditor {

        override val metadataFile: p0_2
            get() = editor.getFile(0)

        override val dataFile: p0_2
            get() = editor.getFile(1)

        override fun newSnapshot(): DiskCacheSnapshot? = editor.newSnapshot()?.run(::DiskCacheSnapshot)
        override fun abort() = editor.abort()
    }

    // Each entry holds two files: index 0 for metadata, index 1 for data.
    private val lruCache = DiskLruCache(fileSystem, directory, taskRunner, maxSize, 1, 2)

    /**
     * Callers pass raw keys, and both lookups hash them first. A missing entry yields null.
     */
    override fun get(key: String): Cache.CacheSnapshot? = lruCache[key.hashKey()]?.run(::DiskCacheSnapshot)
    override fun edit(key: String): Cache.CacheEditor? = lruCache.edit(key.hashKey())?.run(::DiskCacheEditor)

    // Keys are stored in hashed form.
    private fun String.hashKey(): String = f_2.c(this).K().p()

    companion object
}
