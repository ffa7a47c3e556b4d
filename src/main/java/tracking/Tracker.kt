package tracking

import androidx.room.Room
import app.context.AppContextHolder
import com.taptap.payment.track.database.TrackDataBase
import com.taptap.payment.track.database.model.Record
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializerOrNull
import org.json.JSONObject
import payment.PaymentNet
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

    // The project's Json, writing every field of a bean
    private val json = Json(PaymentNet.json) { encodeDefaults = true }

    fun track(method: Method?, args: Map<String, Any?>, target: Any?, params: Array<Any?>) {
        val event = JSONObject(mapOf("name" to args["name"], "action" to args["action"], "extra" to plain(args["extra"])))
        val record = Record(time = System.currentTimeMillis(), data = event.toString().toByteArray())
        executor.execute { database.getRecordDao().insert(record) }
    }

    // JSONObject stores the objects it doesn't know as null: @Serializable beans (a Region, channels) are written with Json.
    private fun plain(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.mapValues { plain(it.value) }
        is Array<*> -> value.map(::plain)
        else -> JSONObject.wrap(value)
            ?: json.serializersModule.serializerOrNull(value!!.javaClass)?.let { JSONObject(json.encodeToString(it, value)) }
    }
}
