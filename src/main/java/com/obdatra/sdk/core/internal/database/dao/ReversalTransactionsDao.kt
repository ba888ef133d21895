/*
 * Room DAO for reversal_table that loads all stored reversal transactions and deletes a given list
 * by primary key, alongside the BaseDao insert, update and upsert.
 */
package com.obdatra.sdk.core.internal.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import com.obdatra.sdk.core.internal.model.ReversalTransactionsLocal

@Dao
abstract class ReversalTransactionsDao : BaseDao<ReversalTransactionsLocal>() {

    @Query("SELECT * FROM reversal_table")
    abstract fun getTransactions(): List<ReversalTransactionsLocal>

    @Delete
    abstract fun deleteAll(offlineBatches: List<ReversalTransactionsLocal>)
}
