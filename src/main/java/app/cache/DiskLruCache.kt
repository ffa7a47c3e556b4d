package app.cache

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * An LRU store of entries of [valueCount] files each under [directory]. A journal there lists the committed keys
 * in use order (`CLEAN`, `READ` and `REMOVE` lines), so a new instance on the same directory sees them.
 * Eviction beyond [maxSize] and journal compaction run on [cleanupDispatcher].
 */
class DiskLruCache(
    private val fileSystem: FileSystem,
    private val directory: Path,
    cleanupDispatcher: CoroutineDispatcher,
    private val maxSize: Long,
    private val appVersion: Int,
    private val valueCount: Int
) {

    internal inner class Entry(val key: String) {
        val lengths = LongArray(valueCount)
        val cleanFiles = List(valueCount) { directory / "$key.$it" }
        val dirtyFiles = List(valueCount) { directory / "$key.$it.tmp" }
        var readable = false
        var editor: DiskEditor? = null
        var readers = 0
    }

    inner class DiskSnapshot internal constructor(private val entry: Entry) {
        private var closed = false

        fun getFile(index: Int): Path = entry.cleanFiles[index]

        fun close() {
            synchronized(this@DiskLruCache) {
                if (closed) return
                closed = true
                entry.readers--
                cleanup()
            }
        }

        fun edit(): DiskEditor? = synchronized(this@DiskLruCache) {
            close()
            this@DiskLruCache.edit(entry.key)
        }
    }

    inner class DiskEditor internal constructor(private val entry: Entry) {
        private var done = false

        fun getFile(index: Int): Path = entry.dirtyFiles[index]

        /** Commits the written files and returns a snapshot of the entry (null if it was evicted at once). */
        fun newSnapshot(): DiskSnapshot? = synchronized(this@DiskLruCache) {
            complete(true)
            get(entry.key)
        }

        fun abort(): Unit = synchronized(this@DiskLruCache) { complete(false) }

        private fun complete(success: Boolean) {
            check(!done) { "edit already completed" }
            done = true
            entry.editor = null
            if (success) {
                for (i in 0 until valueCount) {
                    // A file left unwritten keeps its committed version, or is committed empty.
                    val clean = entry.cleanFiles[i]
                    if (fileSystem.exists(entry.dirtyFiles[i])) fileSystem.atomicMove(entry.dirtyFiles[i], clean)
                    else if (!fileSystem.exists(clean)) fileSystem.write(clean) {}
                    val length = fileSystem.metadata(clean).size ?: 0L
                    size += length - entry.lengths[i]
                    entry.lengths[i] = length
                }
                entry.readable = true
                log(CLEAN, entry.key)
            } else {
                entry.dirtyFiles.forEach { fileSystem.delete(it) }
                if (!entry.readable) entries.remove(entry.key)
            }
            cleanup()
        }
    }

    // In access order: the least recently used entry comes first.
    private val entries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    private val journalFile = directory / JOURNAL
    private val cleanupScope = CoroutineScope(SupervisorJob() + cleanupDispatcher)
    private lateinit var journal: BufferedSink
    private var journalLines = 0
    private var size = 0L

    init {
        fileSystem.createDirectories(directory)
        readJournal()
        // Files of edits that were never completed.
        fileSystem.list(directory).filter { it.name.endsWith(".tmp") }.forEach { fileSystem.delete(it) }
        writeJournal()
    }

    @Synchronized
    operator fun get(key: String): DiskSnapshot? {
        val entry = entries[key]?.takeIf { it.readable } ?: return null
        entry.readers++
        log(READ, key)
        return DiskSnapshot(entry)
    }

    /** Null while the entry is being edited or has an open snapshot. */
    @Synchronized
    fun edit(key: String): DiskEditor? {
        val entry = entries.getOrPut(key) { Entry(key) }
        if (entry.editor != null || entry.readers > 0) return null
        return DiskEditor(entry).also { entry.editor = it }
    }

    private fun readJournal() {
        if (!fileSystem.exists(journalFile)) return
        val lines = fileSystem.read(journalFile) { readUtf8() }.lines()
        if (lines.take(3) != listOf(MAGIC, "$appVersion", "$valueCount")) {
            // Written by another version or layout: its entries are dropped.
            fileSystem.list(directory).forEach { fileSystem.deleteRecursively(it) }
            return
        }
        for (line in lines.drop(3)) {
            val (op, key) = line.split(' ').takeIf { it.size == 2 } ?: continue
            when (op) {
                CLEAN -> entries.getOrPut(key) { Entry(key) }.readable = true
                READ -> entries[key]
                REMOVE -> entries.remove(key)
            }
        }
        for (entry in entries.values) {
            entry.cleanFiles.forEachIndexed { i, file -> entry.lengths[i] = fileSystem.metadataOrNull(file)?.size ?: 0L }
            size += entry.lengths.sum()
        }
    }

    /** Rewrites the journal as one `CLEAN` line per committed entry, in use order. */
    private fun writeJournal() {
        if (::journal.isInitialized) journal.close()
        val tmp = directory / "$JOURNAL.tmp"
        fileSystem.write(tmp) {
            writeUtf8("$MAGIC\n$appVersion\n$valueCount\n")
            entries.values.filter { it.readable }.forEach { writeUtf8("$CLEAN ${it.key}\n") }
        }
        fileSystem.atomicMove(tmp, journalFile)
        journal = fileSystem.appendingSink(journalFile).buffer()
        journalLines = entries.size
    }

    private fun log(op: String, key: String) {
        journal.writeUtf8("$op $key\n").flush()
        journalLines++
    }

    private fun cleanup() {
        if (size <= maxSize && journalLines - entries.size < MAX_REDUNDANT_LINES) return
        cleanupScope.launch {
            synchronized(this@DiskLruCache) {
                trimToSize()
                if (journalLines - entries.size >= MAX_REDUNDANT_LINES) writeJournal()
            }
        }
    }

    /** Evicts least recently used entries, skipping those being read or edited, until [size] fits [maxSize]. */
    private fun trimToSize() {
        val iterator = entries.values.iterator()
        while (size > maxSize && iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.readers > 0 || entry.editor != null) continue
            iterator.remove()
            entry.cleanFiles.forEach { fileSystem.delete(it) }
            size -= entry.lengths.sum()
            log(REMOVE, entry.key)
        }
    }

    private companion object {
        const val JOURNAL = "journal"
        const val MAGIC = "app.cache.DiskLruCache"
        const val CLEAN = "CLEAN"
        const val READ = "READ"
        const val REMOVE = "REMOVE"
        const val MAX_REDUNDANT_LINES = 2000
    }
}
