/*
 * Wraps the messages a taximeter sent back for one request and offers typed accessors that check
 * their count and runtime type. Each accessor throws TaximeterAPIException when an expectation
 * fails.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class Responses(val all: List<TaximeterMessageData>) {
    /**
     * More than one message throws even if the first has the wanted type; exactly one message
     * still goes through map's type check.
     */
    inline fun <reified T : TaximeterMessageData> oneOptionalResponse(): T? = when (all.size) {
        0 -> null
        1 -> map(0)
        else -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
    }

    inline fun <reified T : TaximeterMessageData> oneResponse(): T = oneOptionalResponse() ?: throw TaximeterAPIException("No response from taximeter client")

    /**
     * A negative index is not caught here and fails in the list access instead.
     */
    inline fun <reified T : TaximeterMessageData> map(index: Int): T =
            if (index >= all.size) {
                throw TaximeterAPIException("Not enough responses from taximeter client, wanted index $index but size is only ${all.size}")
            } else when (all[index]) {
                is T -> all[index] as T
                else -> throw TaximeterAPIException("Response is of wrong type ${all[index].javaClass.kotlin.simpleName}, expected ${T::class.simpleName}.")
            }

    fun assertNoResponses() {
        if (all.isNotEmpty()) {
            throw TaximeterAPIException("Unexpected response(s) from taximeter client")
        }
    }

    /**
     * Walks backwards from the end, so the newest message of type T wins; other messages are
     * skipped, and if none match the result is null.
     */
    inline fun <reified T : TaximeterMessageData> getLast(): T? {
        val it = all.listIterator(all.size)
        while (it.hasPrevious()) {
            val prevElem = it.previous()
            if (prevElem is T) {
                return prevElem
            }
        }
        return null
    }
}
