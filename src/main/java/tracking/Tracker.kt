package tracking

import androidx.room.Room
import app.context.AppContextHolder
import com.taptap.payment.track.database.TrackDataBase
import com.taptap.payment.track.database.model.Record
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stores each tracked event (its name, action and extras) as a [Record] in the tracking database.
 */
object Tracker {
    // Room forbids writes on the main thread; one thread keeps the events in order.
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    internal val database: TrackDataBase by lazy {
        Room.databaseBuilder(AppContextHolder.get(), TrackDataBase::class.java, "track.db").build()
    }

    fun track(method: Method?, args: Map<String, Any?>, target: Any?, params: Array<Any?>) {
        val event = JSONObject(mapOf("name" to args["name"], "action" to args["action"], "extra" to args["extra"]))
        val record = Record(time = System.currentTimeMillis(), data = event.toString().toByteArray())
        executor.execute { database.getRecordDao().insert(record) }
    }
}
