package com.taptap.payment.track.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.taptap.payment.track.database.model.Record
import dao.RecordDao

/**
 * The tracking database: a queue of tracked events as [Record]s. TrackDataBase_Impl is its kept Room implementation.
 */
@Database(entities = [Record::class], version = 1, exportSchema = false)
abstract class TrackDataBase : RoomDatabase() {
    abstract fun getRecordDao(): RecordDao

    // Room-generated body (the kept Impl has none)
    @Suppress("DEPRECATION")
    override fun clearAllTables() {
        super.assertNotMainThread()
        val db = super.openHelper.writableDatabase
        try {
            super.beginTransaction()
            db.execSQL("DELETE FROM `Record`")
            super.setTransactionSuccessful()
        } finally {
            super.endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }
}
