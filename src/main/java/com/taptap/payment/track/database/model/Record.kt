package com.taptap.payment.track.database.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One tracked event: when it happened and its encoded data.
 */
@Entity
class Record(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Long,
    val data: ByteArray?,
)
