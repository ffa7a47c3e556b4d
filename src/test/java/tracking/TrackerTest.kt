/*
 * Checks that Tracker stores each tracked event as a Record row whose blob is the event's JSON,
 * with a positive time. It also checks that Room, opening a TrackDataBase file, accepts an
 * existing Record table that matches the schema. A table that does not match must be rejected with
 * an IllegalStateException. The first test waits on Tracker's executor before reading, and reads
 * only rows added after the highest id it saw, since the database is shared by all tests.
 */
package tracking

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.taptap.payment.track.database.TrackDataBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    @Test
    fun trackStoresEachEventAsRecord() {
        // Waiting for an empty task lets earlier executor work complete before the database is
        // opened for reading.
        val db = Tracker.executor.submit {}.get().let { Tracker.database.openHelper.readableDatabase } // one for all tests
        // `ifnull` gives 0 on an empty table, so every new row has a greater id.
        val last = db.query("SELECT ifnull(max(id), 0) FROM Record").use { it.moveToNext(); it.getLong(0) }
        Tracker.track(null, HashMap<String, Any?>().apply {
            put("name", "channel"); put("action", "select"); put("extra", hashMapOf("channel" to "alipay_cn"))
        }, this, arrayOf<Any?>(Unit))
        Tracker.track(null, hashMapOf<String, Any>("name" to "back(key)", "action" to "click", "extra" to HashMap<String, Any?>()), this, arrayOf<Any?>(Unit))
        // The empty task is queued after both track calls, so waiting on it lets their writes land
        // before the query.
        Tracker.executor.submit {}.get()

        // Each row becomes (time, JSON parsed from the blob's bytes), in insertion order.
        val events = db.query("SELECT time, data FROM Record WHERE id > ? ORDER BY id", arrayOf(last)).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to JSONObject(String(c.getBlob(1))) else null }.toList()
        }
        assertEquals(listOf("channel", "back(key)"), events.map { it.second.getString("name") })
        assertEquals(listOf("select", "click"), events.map { it.second.getString("action") })
        assertEquals("alipay_cn", events[0].second.getJSONObject("extra").getString("channel"))
        // An empty extra map is stored as an empty JSON object.
        assertEquals(0, events[1].second.getJSONObject("extra").length())
        assertTrue(events.all { it.first > 0 })
    }

    @Test
    fun openingValidatesTheRecordTable() {
        fun open(name: String, createRecord: String) {
            val app = RuntimeEnvironment.getApplication()
            // A plain SQLite file with a Record table and user version 1 is opened by Room as an
            // existing database.
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name).apply { parentFile!!.mkdirs() }, null).apply {
                execSQL(createRecord); version = 1; close()
            }
            Room.databaseBuilder(app, TrackDataBase::class.java, name).build().openHelper.writableDatabase.close()
        }
        // a file with the Room schema but no room_master_table passes validation
        open("good.db", "CREATE TABLE `Record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `data` BLOB)")

        // A Record table whose columns differ from the schema makes opening throw.
        val e = assertThrows(IllegalStateException::class.java) {
            open("bad.db", "CREATE TABLE `Record` (`id` INTEGER PRIMARY KEY, `time` TEXT)")
        }
        // The message must start with Room's invalid-schema text naming the Record entity.
        assertTrue(e.message!!, e.message!!.startsWith("Pre-packaged database has an invalid schema: Record(com.taptap.payment.track.database.model.Record).\n Expected:\n"))
        assertTrue(e.message!!, e.message!!.contains("\n Found:\nTableInfo{name='Record', columns={"))
    }
}
