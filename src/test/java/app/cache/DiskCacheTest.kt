package app.cache

import kotlinx.coroutines.Dispatchers
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DiskCacheTest {

    @get:Rule val tmp = TemporaryFolder()

    private val fs = FileSystem.SYSTEM

    // Unconfined runs the clean-up at once, so eviction is seen right after a commit.
    private fun cache(maxSize: Long = 1000) = DiskCache(maxSize, tmp.root.toOkioPath(), fs, Dispatchers.Unconfined)

    private fun Cache.put(key: String, metadata: String, data: String) {
        val editor = edit(key)!!
        fs.write(editor.metadataFile) { writeUtf8(metadata) }
        fs.write(editor.dataFile) { writeUtf8(data) }
        editor.newSnapshot()!!.close()
    }

    private fun Cache.read(key: String): String? = get(key)?.let { snapshot ->
        (fs.read(snapshot.metadataFile) { readUtf8() } + "|" + fs.read(snapshot.dataFile) { readUtf8() })
            .also { snapshot.close() }
    }

    @Test
    fun storesUnderHashedKeyAndDropsAbortedEdits() {
        val cache = cache()
        cache.put("icon", "meta", "data")
        assertEquals("meta|data", cache.read("icon"))
        val snapshot = cache["icon"]!!
        assertEquals("icon".encodeUtf8().sha256().hex(), snapshot.dataFile.name.substringBefore('.'))
        // An open snapshot blocks other edits; its own edit closes it first.
        assertNull(cache.edit("icon"))
        val editor = snapshot.edit()!!
        fs.write(editor.dataFile) { writeUtf8("new") }
        editor.abort()
        assertEquals("meta|data", cache.read("icon"))

        val fresh = cache.edit("other")!!
        fs.write(fresh.dataFile) { writeUtf8("x") }
        fresh.abort()
        assertNull(cache["other"])
        // A new cache on the same directory sees the committed entry only.
        assertEquals("meta|data", cache().read("icon"))
        assertNull(cache()["other"])
    }

    @Test
    fun evictsLeastRecentlyUsedBeyondMaxSize() {
        val cache = cache(maxSize = 10)
        cache.put("a", "m", "aaa")
        cache.put("b", "m", "bbb")
        cache.read("a")
        cache.put("c", "m", "ccc") // 12 bytes: b, the least recently used, goes
        assertNull(cache["b"])
        assertEquals("m|ccc", cache.read("c"))
        assertEquals("m|aaa", cache.read("a"))
        // The journal keeps the use order: reopened, c is now the eldest.
        val reopened = cache(maxSize = 10)
        reopened.put("d", "m", "ddd")
        assertNull(reopened["c"])
        assertEquals("m|aaa", reopened.read("a"))
    }
}
