/*
 * Room DAO for offlineBatch rows that reads every stored batch and deletes a given list by primary
 * key, alongside the BaseDao upserts.
 */
package com.obdatra.sdk.core.internal.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import com.obdatra.sdk.core.internal.model.OfflineBatchLocal

@Dao
abstract class OfflineBatchDao : BaseDao<OfflineBatchLocal>() {

    @Query("SELECT * FROM offlineBatch")
    abstract fun getBatch(): List<OfflineBatchLocal>

    @Delete
    abstract fun deleteAll(offlineBatches: List<OfflineBatchLocal>)
}
