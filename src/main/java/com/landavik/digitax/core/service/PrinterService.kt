/*
 * Serialises every print request to the taximeter through one mutex, so only one of these calls
 * reaches taximeterAPI at a time. Each method takes the lock, forwards to the matching
 * TaximeterAPI call and rethrows a TaximeterAPIException as PrinterException.APIException. All
 * entry points suspend, so callers need a coroutine.
 */
package com.landavik.digitax.core.service

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.printer.PrintContent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PrinterService (
    private val taximeterAPI: TaximeterAPI,

    ) : BaseService() {
    /**
     * Shared by all six print methods. Kotlin's Mutex is not reentrant, so calling one print
     * method from inside another's lock would suspend forever.
     */
    private val printMutex = Mutex()

    suspend fun print(content: PrintContent) {
        printMutex.withLock {
            try {
                taximeterAPI.print(content)
            } catch (e: TaximeterAPIException) {
                // Other exception types propagate unchanged, and withLock releases the mutex in
                // every case.
                throw PrinterException.APIException(e)
            }
        }
    }

    suspend fun printLastClosedShift() {
        printMutex.withLock {
            try {
                taximeterAPI.printLastClosedShift()
            } catch (e: TaximeterAPIException) {
                throw PrinterException.APIException(e)
            }
        }
    }

    /**
     * A bare call passes true, requesting a copy.
     */
    suspend fun printLastTripReceipt(printAsCopy: Boolean = true) {
        printMutex.withLock {
            try {
                taximeterAPI.printLastTripReceipt(printAsCopy)
            } catch (e: TaximeterAPIException) {
                throw PrinterException.APIException(e)
            }
        }
    }

    suspend fun printLastSixReceipts() {
        printMutex.withLock {
            try {
                taximeterAPI.printLastSixReceipts()
            } catch (e: TaximeterAPIException) {
                throw PrinterException.APIException(e)
            }
        }
    }

    suspend fun printPoliceReport() {
        printMutex.withLock {
            try {
                taximeterAPI.printPoliceReport()
            } catch (e: TaximeterAPIException) {
                throw PrinterException.APIException(e)
            }
        }
    }

    suspend fun printTwoDayShifts() {
        printMutex.withLock {
            try {
                taximeterAPI.printTwoDayShifts()
            } catch (e: TaximeterAPIException) {
                throw PrinterException.APIException(e)
            }
        }
    }

    sealed class PrinterException(msg: String): Exception(msg) {
        /**
         * The wrapped exception survives only as text in the message, not as the cause.
         */
        class APIException(e: TaximeterAPIException): PrinterException("APIException: $e")
    }
}
