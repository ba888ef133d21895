/*
 * Runs the tip step of a payment on a terminal driven through MpiClient. askForTip shows the total
 * with a tip prompt and registers a KeyPressed handler. It then polls a shared pair of flags until
 * Enter or Escape arrives or the timeout runs out. calculateTip reads a number from the terminal
 * keypad, either as the tip itself or as a new total that the tip is derived from, and checks it
 * against maxTipMultiplier. Rejected entries go to showInputError, which shows a message, waits,
 * and calls calculateTip again, so retries repeat until an entry is accepted, cancelled or ends in
 * an error.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.enums.BacklightSettings
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.StatusSettings
import com.obdatra.sdk.android.terminal.miura.events.MpiEventHandler
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.ext.toMoney
import com.obdatra.sdk.core.internal.model.AskForTipResult
import com.obdatra.sdk.core.internal.model.Currency
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.TipFlowType
import com.obdatra.sdk.hips.core.model.TipResult
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * A null mpiClient does not throw here. Display and input calls then count as failed, except in
 * showInputError, which turns that case into a HipsException.
 */
internal class MiuraTipFlow(
    private val mpiClient: MpiClient?,
    private val interfaceType: InterfaceType,
    private val terminalSettings: TerminalSettings,
    private val logger: Logger
) {
    companion object {
        private val TAG = MiuraTipFlow::class.java.toString()
        /**
         * Updates both flags from a key code. Enter ends the wait with a confirmed tip and Escape
         * ends it declined. Any other key leaves both flags untouched, so the wait goes on.
         */
        private fun handleTipKey(
            isStepComplete: BooleanRef,
            didConfirmTip: BooleanRef,
            arg: Int
        ) {
            when (arg) {
                // Enter key
                13 -> {
                    isStepComplete.element = true
                    didConfirmTip.element = true
                }

                // Escape key
                27 -> {
                    isStepComplete.element = true
                    didConfirmTip.element = false
                }

                else -> {}
            }
        }
    }

    /**
     * Returns whether the customer confirmed adding a tip, and error is always null. If the prompt
     * cannot be shown or the keyboard cannot be enabled, including when mpiClient is null, no
     * waiting happens and the result is false. _timeOut drops by 1000 for each one-second sleep,
     * so it counts milliseconds.
     */
    fun askForTip(
        amountInCents: Int,
        _timeOut: Long
    ): AskForTipResult {
        // Both flags start false, so a timeout, an Escape or a skipped wait all report no
        // confirmation.
        var isStepComplete = BooleanRef()
        val didConfirmTip = BooleanRef()

        val formattedAmount = "${amountInCents.toMoney()}"
        // Uses the locale of the terminalSettings field: the total label and amount come first,
        // then a blank line, then the add-tip line.
        val text =
            "${
                terminalSettings.locale["hips_core_total_tip"]
            }     $formattedAmount  \n\n       ${
                terminalSettings.locale["hips_core_add_tip"]
            }"

        // The display and keyboard calls both run even if the first one fails. Each counts as
        // false when mpiClient is null.
        val didDisplayText = mpiClient?.displayText(
            interfaceType = interfaceType,
            text = text,
            clearDisplay = false,
            append = false,
            wrapText = false
        ) ?: false

        val didEnableKeyboardStatus = mpiClient?.keyboardStatus(
            interfaceType = interfaceType,
            statusSettings = StatusSettings.Enable,
            backlightSettings = BacklightSettings.Disable
        ) ?: false

        if (didDisplayText && didEnableKeyboardStatus) {
            // The handler and the polling loop both lock on didConfirmTip, so the two flags are
            // written together and read under the same lock.
            val keyboardStatusEvent = MpiEventHandler<Int> { arg ->
                synchronized(didConfirmTip) {
                    handleTipKey(
                        isStepComplete = isStepComplete,
                        didConfirmTip = didConfirmTip,
                        arg = arg
                    )
                }
            }
            mpiClient?.mpiEvents?.KeyPressed?.register(keyboardStatusEvent)

            // Polls once a second and stops only when a key sets isStepComplete or timeout drops
            // below zero. For example, 3000 is checked at 3000, 2000, 1000, 0 and -1000, so up to
            // four one-second sleeps happen before it gives up.
            var timeout = _timeOut
            while (true) {
                logger.log(TAG, "Waiting for tip ... $timeout")
                if (timeout < 0 || synchronized(didConfirmTip) { isStepComplete.element }) {
                    break
                }
                timeout -= 1000
                Thread.sleep(1_000L)
            }

            // Removes the handler after the loop, so later key presses no longer reach this call's
            // flags.
            mpiClient?.mpiEvents?.KeyPressed?.deregister(keyboardStatusEvent)
        }
        // Escape, a timeout and a skipped wait all give false here.
        return AskForTipResult(
            didConfirmTip = synchronized(didConfirmTip) { didConfirmTip.element },
            error = null
        )
    }

    /**
     * Returns the tip in cents. Locale text and maxTipMultiplier come from the terminalSettings
     * parameter, not the field. The ASK branch returns a TipResult with an error when input or
     * parsing fails, while every other flow type prompts again through showInputError, which can
     * itself throw a HipsException.
     */
    fun calculateTip(
        amountInCents: Int,
        currency: Currency,
        tipFlowType: TipFlowType,
        terminalSettings: TerminalSettings
    ): TipResult {
        logger.log(TAG, "calculateTip....")
        when (tipFlowType) {
            // ASK and ASK_CENTS take the entered number as the tip itself.
            TipFlowType.ASK,
            TipFlowType.ASK_CENTS -> {
                // The only argument chosen by flow type is 2 for ASK_CENTS and 0 for ASK, which
                // matches the scaling applied after parsing.
                val tipInputResult = mpiClient?.getNumericData(
                    interfaceType,
                    false,
                    false,
                    2,
                    1,
                    1,
                    5,
                    if (tipFlowType == TipFlowType.ASK_CENTS) {
                        2
                    } else {
                        0
                    },
                    null,
                    null,
                    null,
                    null,
                    null
                )

                if (tipInputResult != null && tipInputResult.isSuccess) {
                    try {
                        // Commas and periods are stripped, so the digits parse as one integer.
                        // ASK_CENTS input 12.50 becomes 1250 cents, and ASK input 12 is scaled by
                        // 100 to 1200 cents.
                        val filteredString =
                            tipInputResult.asSuccess().value.replace(",", "").replace(".", "")
                        val parsedTip = filteredString.toInt() *
                                if (tipFlowType == TipFlowType.ASK) {
                                    100
                                } else {
                                    1
                                }
                        val result = TipResult(
                            tipInCents = parsedTip,
                            error = null
                        )

                        // A tip above amountInCents times maxTipMultiplier is rejected and asked
                        // for again. With 1000 cents and a multiplier of 2, a tip of 2000 passes
                        // and 2001 prompts again.
                        if (result.tipInCents > amountInCents * terminalSettings.maxTipMultiplier) {
                            return showInputError(
                                amountInCents = amountInCents,
                                currency = currency,
                                tipFlowType = tipFlowType,
                                terminalSettings = terminalSettings,
                                message = "\n${terminalSettings.locale["hips_core_tip_amount_too_high"]}"
                            )
                        }
                        return result
                    } catch (e: Exception) {
                        // A parse failure, such as empty or non-numeric input, ends the step with
                        // a zero tip and a technical error.
                        return TipResult(
                            tipInCents = 0, error = HipsException(
                                HipsDeclineErrorCode.TECHNICAL_ERROR,
                                "${terminalSettings.locale["hips_core_decline_error_tip_parse_error"]} ${e.message}",
                                InternalReasonCode.HANDLE_TIP
                            )
                        )
                    }
                }
                // Reached when the keypad read failed or mpiClient is null. The error name is
                // appended and prints as null when there was no result.
                return TipResult(
                    tipInCents = 0, error = HipsException(
                        HipsDeclineErrorCode.TECHNICAL_ERROR, "${
                            terminalSettings.locale[
                                "hips_core_decline_error_unexpected_error"
                            ]
                        } ${tipInputResult?.asError()?.error?.name}",
                        InternalReasonCode.HANDLE_TIP
                    )
                )
            }

            else -> {
                // Any other flow type asks for a new total and passes amountInCents and the
                // currency's numeric ISO code to the keypad request. The tip is then the
                // difference between the new total and the original amount.
                val tipInputResult = mpiClient?.getNumericData(
                    interfaceType,
                    true,
                    false,
                    2,
                    4,
                    0,
                    5,
                    if (tipFlowType == TipFlowType.TOP_CENTS) {
                        2
                    } else {
                        0
                    },
                    null,
                    amountInCents,
                    currency.iso_numeric.toInt(),
                    2,
                    3
                )

                logger.log(TAG, "handleTopFlow.... ")
                if (tipInputResult != null && tipInputResult.isSuccess) {
                    try {
                        val filteredString =
                            tipInputResult.asSuccess().value.replace(",", "").replace(".", "")
                        // Scaled as in the ASK branch: TOP multiplies by 100, while TOP_CENTS and
                        // any other type use the digits as cents.
                        val totalTopUpAmountInCents = filteredString.toInt() *
                                if (tipFlowType == TipFlowType.TOP) {
                                    100
                                } else {
                                    1
                                }

                        logger.log(TAG, "totalTopUpAmountInCents $totalTopUpAmountInCents with $tipFlowType")
                        // A total below the original amount would give a negative tip, so it is
                        // rejected and asked for again.
                        if (totalTopUpAmountInCents < amountInCents) {
                            return showInputError(
                                amountInCents = amountInCents,
                                currency = currency,
                                tipFlowType = tipFlowType,
                                terminalSettings = terminalSettings,
                                message = "\n${terminalSettings.locale["hips_core_tip_amount_too_low"]}"
                            )
                        }

                        // With amount 1000 and TOP_CENTS input 12.00, the total is 1200 and the
                        // tip is 200. A total equal to the amount gives a tip of 0.
                        val totalTopUpAmount = totalTopUpAmountInCents - amountInCents

                        // Applies the same ceiling as the ASK branch, but to the derived tip
                        // rather than to the total.
                        if (totalTopUpAmount > amountInCents * terminalSettings.maxTipMultiplier) {
                            return showInputError(
                                amountInCents = amountInCents,
                                currency = currency,
                                tipFlowType = tipFlowType,
                                terminalSettings = terminalSettings,
                                message = "\n${terminalSettings.locale["hips_core_tip_amount_too_high"]}"
                            )
                        }

                        return TipResult(
                            tipInCents = totalTopUpAmount,
                            error = null
                        )
                    } catch (e: Exception) {
                        // Unlike the ASK branch, a parse failure here shows an error and prompts
                        // again instead of returning an error result.
                        return showInputError(
                            amountInCents = amountInCents,
                            currency = currency,
                            tipFlowType = tipFlowType,
                            terminalSettings = terminalSettings,
                            message = "\n${terminalSettings.locale["hips_core_decline_error_tip_parse_error"]}"
                        )
                    }
                }
                try {
                    val error = tipInputResult?.asError()?.error
                    // Cancelling on the keypad is not treated as an error and returns a zero tip
                    // with no error.
                    if (tipInputResult != null && tipInputResult.isError &&
                        error == MpiClient.GetNumericDataError.UserCancelled
                    ) {
                        return TipResult(
                            tipInCents = 0,
                            error = null
                        )
                    }
                    // Any other failure, including a null result when mpiClient is null, shows the
                    // unexpected-error message and prompts again. showInputError throws when there
                    // is no client to display on.
                    return showInputError(
                        amountInCents = amountInCents,
                        currency = currency,
                        tipFlowType = tipFlowType,
                        terminalSettings = terminalSettings,
                        message = "\n${terminalSettings.locale["hips_core_decline_error_unexpected_error"]}"
                    )
                } catch (e: Exception) {
                    // Any Exception thrown in this block, whether from reading the error or from
                    // the call above, leads to the parse-error message and another prompt.
                    return showInputError(
                        amountInCents = amountInCents,
                        currency = currency,
                        tipFlowType = tipFlowType,
                        terminalSettings = terminalSettings,
                        message = "\n${terminalSettings.locale["hips_core_decline_error_tip_parse_error"]}"
                    )
                }
            }
        }
    }

    /**
     * Shows the message on a cleared display with wrapping on, pauses, then runs calculateTip
     * again with the same arguments and returns its result. Each retry nests one more call, so
     * every rejected entry adds a level to the stack.
     */
    private fun showInputError(
        amountInCents: Int,
        currency: Currency,
        tipFlowType: TipFlowType,
        message: String,
        terminalSettings: TerminalSettings
    ): TipResult {
        logger.log(TAG, "showInputError....")
        // A display call that throws is treated the same as one that returns false.
        val didDisplay = try {
        mpiClient?.displayText(
            interfaceType = interfaceType,
            text = message,
            wrapText = true,
            append = true,
            clearDisplay = true
        ) ?: false
        } catch (e: Exception) {
            false
        }
        // If the message could not be shown, including when mpiClient is null, the step ends with
        // a HipsException instead of prompting again.
        if (!didDisplay) {
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                terminalSettings.locale["hips_core_decline_error_technical_error"],
                InternalReasonCode.HANDLE_TIP_SHOW_INPUT_ERROR
            )
        }
        // Keeps the message visible for three seconds before the next keypad prompt is requested.
        Thread.sleep(3000)
        return calculateTip(
            amountInCents = amountInCents,
            currency = currency,
            tipFlowType = tipFlowType,
            terminalSettings = terminalSettings
        )
    }
}
