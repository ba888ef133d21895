package com.landavik.sdk

import android.content.Context
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.printer.PrintContent
import com.landavik.digitax.core.service.ShiftService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Wraps the [Taximeter] suspend functions in a callback-based Java-facing API. Connect to the taximeter
 * by calling [start] and disconnect via [disconnect]. Use [isConnected] to check the current connection state.
 */
class TaximeterJavaWrapper(private val taximeter: Taximeter) {

    /**
     * Background scope for coroutines.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * True if the taximeter is connected, false otherwise.
     */
    val isConnected: Boolean
        get() = taximeter.isStarted

    /**
     * Gets the underlying taximeter flags.
     *
     * @return the taximeter flags.
     */
    val flags: Taximeter.Flags
        get() = taximeter.flags

    /**
     * Connects to the [Taximeter] at the given [macAddress].
     * Call this method after creating the [Taximeter] instance.
     *
     * @param applicationContext The application context.
     * @param macAddress The taximeter address.
     * @param callback The callback for the result.
     */
    fun start(applicationContext: Context, macAddress: String, callback: TaximeterCallback<Unit>) {
        // Every wrapper method runs on the same scope. Callers that need start to finish before
        // other operations should wait for this callback.
        scope.runCoroutineWithCallback(callback) {
            taximeter.start(applicationContext, macAddress)
        }
    }

    /**
     * Disconnects the taximeter.
     *
     * @param turnOffTaximeter True to turn off the taximeter.
     * @param callback The callback for the result.
     */
    fun disconnect(turnOffTaximeter: Boolean, callback: TaximeterCallback<Unit>) {
        // The scope itself is not cancelled here, so the wrapper can connect again through start.
        scope.runCoroutineWithCallback(callback) {
            taximeter.stop(turnOffTaximeter)
        }
    }

    /**
     * Gets the digitax extension if any.
     *
     * @param callback Receives the digitax extension.
     */
    fun getDigitaxExtension(callback: TaximeterCallback<DigitaxTaximeterExtension?>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.digitaxExtension
        }
    }

    /**
     * Gets the shift channel updates.
     */
    fun getActiveShiftChannelUpdates(receiver: TaximeterChannelReceiver<Shift?>) {
        // The coroutine stays alive as long as withChannelReceiver keeps receiving. It cannot be
        // cancelled from here, so each call adds another receiver coroutine.
        scope.launch {
            taximeter.activeShiftChannel.withChannelReceiver(receiver)
        }
    }

    /**
     * Opens a new shift.
     *
     * @param carID The car ID.
     * @param driverID The driver ID.
     * @param callback Returns the newly created shift on success.
     */
    fun openShift(carID: Int, driverID: Int, callback: TaximeterCallback<Shift>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.openShift(carID, driverID)
        }
    }

    /**
     * Closes the currently active shift.
     *
     * @param breakTimeMinutes The break time in minutes for the shift.
     * @param callback Returns the closed shift on success.
     */
    fun closeShift(breakTimeMinutes: Int, callback: TaximeterCallback<Shift>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.closeShift(breakTimeMinutes)
        }
    }

    /**
     * Gets the currently active shift, if any.
     *
     * @param callback Callback is executed with a nullable value.
     */
    fun getActiveShift(callback: TaximeterCallback<Shift?>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.getActiveShift()
        }
    }

    /**
     * Starts emptying the shifts and reports the progress to the [collector].
     */
    fun emptyShifts(collector: EmptyShiftProgressCollector) {
        // Each call starts its own coroutine, and no Job is returned, so the caller cannot cancel
        // it. Two overlapping calls collect emptyShifts() side by side.
        scope.launch {
            // Only EmptyShiftsException is reported to the collector. Any other exception escapes
            // the launched coroutine. The scope's SupervisorJob keeps that failure from cancelling
            // the other coroutines started from this wrapper, and later launches still run.
            try {
                taximeter.emptyShifts().collect { progress ->
                    val markAsCleared = collector.onProgressUpdated(progress)
                    // The collector's answer is written back onto the current item before the next
                    // progress value is collected. When currentItem is null, the answer is dropped
                    // and nothing is marked.
                    progress.currentItem?.markAsCleared = markAsCleared
                }
                // This runs only after the progress flow completes normally, so onSuccess always
                // comes after the last onProgressUpdated call.
                collector.onSuccess()
            } catch (e: ShiftService.EmptyShiftsException) {
                collector.onError(e)
            }
        }
    }

    /**
     * Gets the latest [ActiveTrip] value.
     */
    fun getActiveTripChannelUpdates(receiver: TaximeterChannelReceiver<ActiveTrip?>) {
        // As with the shift updates, every call launches another receiver on the shared scope, and
        // the caller gets no handle to stop it.
        scope.launch {
            taximeter.activeTripChannel.withChannelReceiver(receiver)
        }
    }

    /**
     * Forwards every value from alarmFlow to the collector until the flow completes. Nothing here
     * catches exceptions from the flow or the collector. Calling this twice registers two
     * independent collectors.
     */
    fun getAlarmFlowUpdates(collector: AlarmFlowCollector) {
        scope.launch {
            taximeter.alarmFlow.collect {
                // Runs on a Dispatchers.Default thread. A slow collector delays how the next alarm
                // value is handled.
                collector.onAlarmUpdated(it)
            }
        }
    }

    /**
     * Start a new trip.
     *
     * @param tariff The tariff for the new trip.
     * @param initialPrice The initial price (starting value).
     * @param callback Callback to receive the new [ActiveTrip]
     */
    fun startTrip(tariff: Tariff, initialPrice: Price, callback: TaximeterCallback<ActiveTrip>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.startTrip(tariff, initialPrice)
        }
    }

    /**
     * Stops the currently running trip.
     *
     * @param callback Called after the trip's been stopped.
     */
    fun stopTrip(callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.stopTrip()
        }
    }

    /**
     * Resumes the currently stopped trip.
     *
     * @param callback Called after the trip's been resumed.
     */
    fun resumeTrip(callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.resumeTrip()
        }
    }

    /**
     * Registers a part payment.
     *
     * @param payment The payment type to register the money.
     * @param amountPrice The paid amount.
     */
    fun partPayment(payment: Payment, amountPrice: Price, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.partPayment(payment, amountPrice)
        }
    }

    /**
     * Registers a part payment.
     *
     * @param payment The payment type to register the money.
     * @param amountPrice The paid amount.
     * @param stopTaximeterAfterPayment True to stop the taximeter after the payment.
     */
    fun partPayment(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.partPayment(payment, amountPrice, stopTaximeterAfterPayment)
        }
    }

    /**
     * Ends the trip.
     *
     * @param payment The payment type to register the money.
     * @param callback Returns the ended trip.
     */
    fun endTrip(payment: Payment, callback: TaximeterCallback<EndedTrip>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.endTrip(payment)
        }
    }

    /**
     * Gets the currently running [ActiveTrip], or null if there isn't any.
     */
    fun getActiveTrip(callback: TaximeterCallback<ActiveTrip?>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.getActiveTrip()
        }
    }

    /**
     * Changes the tariff.
     *
     * @param tariff The tariff to modify.
     * @param fixedPrice The digitax fixed price, or null.
     */
    fun changeTariff(tariff: Tariff, fixedPrice: Price?, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.changeTariff(tariff, fixedPrice)
        }
    }

    /**
     * Sets the current booking ID that's being used.
     *
     * @param bookingID The ID of the booking in digitax.
     * @param callback result of this operation
     */
    fun setBookingID(bookingID: Int, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.setBookingID(bookingID.toUInt())
        }
    }

    /**
     * Sets extras to display.
     *
     * @param extras The extras to display.
     */
    fun setExtrasOnDisplay(extras: List<ExtraItem>, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.setExtrasOnDisplay(extras)
        }
    }

    /**
     * Sets the exterior light state for the taximeter.
     *
     * @param lights The light state.
     * @param callback Called after requesting the light color change.
     */
    fun setLights(lights: TaximeterLights, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.setLights(lights)
        }
    }

    /**
     * Prints the given content on the taximeter.
     *
     * @param content The content to print.
     * @param callback result of this operation.
     */
    fun print(content: PrintContent, callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.print(content)
        }
    }

    /**
     * Prints the last closed shift.
     */
    fun printLastClosedShift(callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.printLastClosedShift()
        }
    }

    /**
     * Prints the last trip's receipt.
     */
    fun printLastTripReceipt(callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.printLastTripReceipt()
        }
    }

    /**
     * Prints the last shifts (up to 2 days).
     */
    fun printTwoDayShifts(callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.printTwoDayShifts()
        }
    }

    /**
     * Prints the last six receipts.
     */
    fun printLastSixReceipts(callback: TaximeterCallback<Unit>) {
        scope.runCoroutineWithCallback(callback) {
            taximeter.printLastSixReceipts()
        }
    }

    /**
     * Receives the progress of emptyShifts on a Dispatchers.Default thread, not on the caller's
     * thread. onProgressUpdated is called once per progress value, and the next value waits until
     * it returns. After that, onSuccess or onError follows, or neither if another exception ends
     * the run.
     */
    interface EmptyShiftProgressCollector {
        /**
         * Progress callback for the current shift item. Return true to mark the current shift item as cleared, false to not.
         */
        fun onProgressUpdated(emptyShiftProgress: EmptyShiftProgress): Boolean

        /**
         * Success callback.
         */
        fun onSuccess()

        /**
         * Error callback.
         */
        fun onError(e: ShiftService.EmptyShiftsException)
    }

    /**
     * Callbacks arrive on a background thread, so UI work must be posted to the main thread.
     */
    interface AlarmFlowCollector {
        /**
         * Called when the alarm state changes.
         *
         * @param alarm True for alarm (turned on), false for alarm off (turned off).
         */
        fun onAlarmUpdated(alarm: Boolean)
    }
}
