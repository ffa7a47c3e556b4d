/*
 * Stores entries on disk through a size-bounded DiskLruCache, hashing every string key to SHA-256
 * hex before any lookup or edit. Private snapshot and editor wrappers expose each entry's metadata
 * and data files as file indices 0 and 1. The two wrappers convert into each other: a snapshot can
 * open an editor, and an editor can produce a new snapshot.
 */
package app.cache

import kotlinx.coroutines.CoroutineDispatcher
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

class DiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    taskRunner: CoroutineDispatcher
) : Cache {

    private class DiskCacheSnapshot(private val snapshot: DiskLruCache.DiskSnapshot) : Cache.CacheSnapshot {

        override fun edit(): DiskCacheEditor? = snapshot.edit()?.run(::DiskCacheEditor)
        override fun close() = snapshot.close()

        override val metadataFile: Path
            get() = snapshot.getFile(0)

        override val dataFile: Path
            get() = snapshot.getFile(1)
    }

    private class DiskCacheEditor(private val editor: DiskLruCache.DiskEditor) : Cache.CacheEditor {

        override val metadataFile: Path
            get() = editor.getFile(0)

        override val dataFile: Path
            get() = editor.getFile(1)

        override fun newSnapshot(): DiskCacheSnapshot? = editor.newSnapshot()?.run(::DiskCacheSnapshot)
        override fun abort() = editor.abort()
    }

    // Each entry holds two files: index 0 for metadata, index 1 for data.
    private val lruCache = DiskLruCache(fileSystem, directory, taskRunner, maxSize, 1, 2)

    /**
     * Null results from the underlying cache stay null and only hits are wrapped; get and edit
     * hash the same string to the same stored key.
     */
    override fun get(key: String): Cache.CacheSnapshot? = lruCache[key.hashKey()]?.run(::DiskCacheSnapshot)
    override fun edit(key: String): Cache.CacheEditor? = lruCache.edit(key.hashKey())?.run(::DiskCacheEditor)

    // Keys are stored in hashed form.
    private fun String.hashKey(): String = encodeUtf8().sha256().hex()

    companion object
}
