/*
 * Declares the shared insert, update and delete operations for DAOs and builds upsert on top of
 * them: any row whose insert returns -1 is updated instead.
 */
package com.obdatra.sdk.core.internal.database.dao

abstract class BaseDao<in T> {
    abstract fun insert(obj: T): Long
    abstract fun insert(obj: List<T>): List<Long>

    abstract fun update(obj: T)
    abstract fun update(obj: List<T>)

    abstract fun delete(obj: T)

    open fun upsert(obj: T) {
        if (insert(obj) == -1L) {
            update(obj)
        }
    }

    open fun upsert(objList: List<T>) {
        val insertResult = insert(objList)
        val updateList = ArrayList<T>()
        // Insert results line up with objList by index, so results [5, -1] send only the second
        // object to the single batched update.
        for (i in insertResult.indices) {
            if (insertResult[i] == -1L) {
                updateList.add(objList[i])
            }
        }
        if (!updateList.isEmpty()) {
            update(updateList)
        }
    }
}
