/*
 * Room DAO for Record rows, which offers insertion only.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import com.taptap.payment.track.database.model.Record

@Dao
interface RecordDao {
    @Insert
    fun insert(record: Record)
}
