package app.cache

import okio.FileSystem
import okio.Path

/**
 * A store of entries looked up by key, each entry being a metadata file and a data file.
 */
interface Cache {

    val fileSystem: FileSystem

    operator fun get(key: String): CacheSnapshot?

    fun edit(key: String): CacheEditor?

    /** A committed entry, kept from eviction and edits until closed. */
    interface CacheSnapshot {
        val metadataFile: Path
        val dataFile: Path

        /** Closes this snapshot and edits its entry; null if the entry is being edited or read elsewhere. */
        fun edit(): CacheEditor?
        fun close()
    }

    /** An edit in progress: its files become the entry's on [newSnapshot]. */
    interface CacheEditor {
        val metadataFile: Path
        val dataFile: Path

        fun newSnapshot(): CacheSnapshot?
        fun abort()
    }
}
