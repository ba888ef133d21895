/*
 * Empties a taximeter's shift buckets and reports each stage as a Flow of progress values. For
 * each bucket, the shift data is downloaded and retried once on a CRC failure, then uploaded, then
 * cleared if the item is marked for clearing. All device and server calls go through the Delegate;
 * this class only orders those calls and turns their failures into item states. The two public
 * entry points build a bucket list, one from the shift list and one from the emptied-shifts
 * message. Both pass that list to emptyBuckets, which runs emptyShiftBucket for one bucket after
 * another.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.EmptyShiftData
import com.landavik.digitax.core.model.EmptyShiftProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class DigitaxEmptyShiftBehaviour(
    internal val delegate: Delegate,
    private val scope: CoroutineScope,
) {

    interface Delegate {
        @Throws(TaximeterAPIException::class)
        suspend fun downloadShiftData(bucket: Byte): ShiftData

        @Throws(UploadShiftException::class)
        suspend fun uploadShift(shiftData: ShiftData)

        @Throws(TaximeterAPIException::class)
        suspend fun clearShift(bucket: Byte)

        @Throws(UploadShiftException::class)
        suspend fun getEmptiedShifts(): EmptiedShifts

        @Throws(TaximeterAPIException::class)
        suspend fun getShiftList(): ShiftList

        @Throws(TaximeterAPIException::class)
        suspend fun isShiftEmptied(shiftID: UInt32): Boolean
    }

    companion object {
        private const val TAG = "DigitaxEmptyShiftBeh"
        /**
         * With a value of 1, a bucket is downloaded at most twice: the first attempt plus one
         * retry after a CRC failure.
         */
        const val MAX_DOWNLOAD_RETRIES_CRC_CHECK_FAIL = 1
    }

    /**
     * Returns null both when the CRC retries are used up and when the delegate throws
     * TaximeterAPIException, so callers cannot tell the two cases apart. Trace: downloadCount
     * starts at 1. After the first CRC failure, 1 <= 1, so the count becomes 2 and the data is
     * downloaded again. After a second failure, 2 <= 1 is false, so the method returns null.
     */
    internal suspend fun downloadShiftData(bucket: Byte): ShiftData? {
        return try {
            var result = delegate.downloadShiftData(bucket)
            var downloadCount = 1

            while (true) {

                try {
                    // The loop is left only when this check passes; the catch below treats
                    // InvalidCRCException as a failed check.
                    result.crcCheck()
                    break
                } catch (e: ShiftData.InvalidCRCException) {
                    log.warn(TAG, "Shift data CRC check failed. Exception: $e")
                    log.info(TAG, "Retrying to download shift data again.")

                    if (downloadCount <= MAX_DOWNLOAD_RETRIES_CRC_CHECK_FAIL) {
                        downloadCount += 1
                        // A TaximeterAPIException from this retry is also caught by the outer try
                        // and turns into null.
                        result = delegate.downloadShiftData(bucket)
                    } else {
                        return null
                    }
                }

            }

            return result
        } catch (e: TaximeterAPIException) {
            log.error(TAG, "Error downloading shift data from bucket $bucket. Error: $e")
            null
        }
    }

    /**
     * Mutates and re-emits the same Item object at every stage. When itemBuffer comes from
     * emptyBuckets, the shared list entry changes in place. Each failure path sets an error state
     * and isDone, emits, and ends the flow without running the later stages.
     */
    suspend fun emptyShiftBucket(
        bucket: Byte,
        shiftID: Int,
        itemBuffer: EmptyShiftProgress.Item? = null,
    ) = flow {
        val item =
            itemBuffer
                ?: EmptyShiftProgress.Item(
                    EmptyShiftProgress.ItemState.Downloading,
                    if (shiftID > 0) EmptyShiftData.shiftIDOnly(shiftID) else EmptyShiftData.EMPTY
                )

        emit(item)

        val shiftData = downloadShiftData(bucket)

        if (shiftData == null) {
            item.state = EmptyShiftProgress.ItemState.DownloadError
            item.isDone = true
            emit(item)
            return@flow
        } else {
            // The downloaded data replaces the placeholder data that held only the shift ID.
            item.data = shiftData as EmptyShiftData
        }

        item.state = EmptyShiftProgress.ItemState.DownloadFinished

        emit(item) // Finished downloading the data

        item.state = EmptyShiftProgress.ItemState.Uploading

        emit(item)

        // Upload the shift to API, and handle the API exception if thrown
        try {
            delegate.uploadShift(shiftData)
        } catch (uploadException: UploadShiftException) {
            item.state = EmptyShiftProgress.ItemState.UploadError
            item.exception = uploadException
            item.isDone = true
            emit(item)

            log.error(
                TAG,
                "Error uploading shift: Error: $uploadException. Cause: ${uploadException.cause}"
            )

            return@flow
        }

        item.state = EmptyShiftProgress.ItemState.UploadFinished

        emit(item) // Finished uploading

        item.state = EmptyShiftProgress.ItemState.Clearing

        emit(item)

        // When markAsCleared is false, clearShift is skipped, but the item still ends in
        // ClearFinished.
        if (item.markAsCleared) {
            try {
                delegate.clearShift(bucket)
            } catch (e: TaximeterAPIException) {
                item.state = EmptyShiftProgress.ItemState.ClearError
                item.exception = e
                item.isDone = true
                emit(item)
                return@flow
            }
        }

        item.state = EmptyShiftProgress.ItemState.ClearFinished
        item.isDone = true

        emit(item) // Finished clearing
    }

    private class EmptyBucketEntry(val bucket: Byte, val shiftID: UInt32)

    /**
     * An empty entry list produces a single done progress. Otherwise one Identified item is
     * created per entry, and the buckets are processed in order. Each emitted progress carries a
     * fresh copy of the whole list plus the item that just changed. The copies hold the same Item
     * objects, so earlier snapshots also show later states.
     */
    private suspend fun emptyBuckets(emptyBucketEntries: List<EmptyBucketEntry>) = flow {
        if (emptyBucketEntries.isEmpty()) {
            emit(EmptyShiftProgress(isDone = true))
            return@flow
        }

        val state = emptyBucketEntries.map { bucketEntry ->
            EmptyShiftProgress.Item(
                EmptyShiftProgress.ItemState.Identified,
                if (bucketEntry.shiftID.toInt() > 0) EmptyShiftData.shiftIDOnly(bucketEntry.shiftID.toInt()) else EmptyShiftData.EMPTY
            )
        }.toMutableList()

        emit(EmptyShiftProgress(state.toList()))

        // Start downloading the data from the buckets
        emptyBucketEntries.forEachIndexed { index, bucketEntry ->
            emitAll(emptyShiftBucket(
                bucketEntry.bucket,
                bucketEntry.shiftID.toInt(),
                state[index]).map { item ->
                EmptyShiftProgress(state.toList(), item)
            }
            )
        }

        /**
         * This is emitted after every bucket has been processed, including buckets that ended in
         * an error.
         */
        emit(EmptyShiftProgress(state.toList(), isDone = true))
    }

    /**
     * Catches any Exception, including failures from getShiftList or isShiftEmptied, and returns a
     * flow reporting failedToFetchList instead of throwing.
     */
    @Throws(TaximeterAPIException::class)
    suspend fun emptyClosedShiftsWithShiftList(): Flow<EmptyShiftProgress> {
        return try {
            val shiftList = delegate.getShiftList()

            // Buckets are numbered from 1; skip unused slots and shifts that were already emptied
            val state = shiftList.toList().mapIndexedNotNull { index, shiftID ->
                if (!shiftID.equals(0) && delegate.isShiftEmptied(shiftID).not()) {
                    EmptyBucketEntry((index + 1).toByte(), shiftID)
                } else {
                    null
                }
            }

            return emptyBuckets(state)
        } catch (e: Exception) {
            flow {
                emit(EmptyShiftProgress(isDone = true, failedToFetchList = true))
            }
        }
    }

    /**
     * Shift IDs are not known here, so UInt32(0) makes every item start with EMPTY data. Failures
     * are caught and reported as failedToFetchList, as in the shift-list variant.
     */
    @Throws(TaximeterAPIException::class)
    suspend fun emptyClosedShiftsWithoutShiftList(): Flow<EmptyShiftProgress> {
        return try {
            val emptiedShifts = delegate.getEmptiedShifts()

            val state = emptiedShifts.bucketsNotEmptied.map { bucket ->
                EmptyBucketEntry(bucket.toByte(), UInt32(0))
            }

            return emptyBuckets(state)
        } catch (e: Exception) {
            flow {
                emit(EmptyShiftProgress(isDone = true, failedToFetchList = true))
            }
        }
    }

    /**
     * Taximeter carries an optional TaximeterAPIException and API carries any Exception; each
     * passes it on as the cause. emptyShiftBucket stores the caught exception on the item and logs
     * its cause.
     */
    sealed class UploadShiftException(
        msg: String,
        cause: Throwable?,
    ) : Exception(msg, cause) {
        class Taximeter(
            msg: String,
            @Suppress("MemberVisibilityCanBePrivate")
            val taximeterException: TaximeterAPIException? = null,
        ) : UploadShiftException(msg, taximeterException)

        class API(
            msg: String,
            @Suppress("MemberVisibilityCanBePrivate")
            val apiException: Exception,
        ) : UploadShiftException(msg, apiException)
    }
}
