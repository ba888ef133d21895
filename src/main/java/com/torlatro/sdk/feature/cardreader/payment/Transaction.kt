package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * Timeout in seconds; 20 means 20 s.
 */
private const val READER_WAITING_TIMEOUT_SEC = 20

/**
 * The lazy delegate is created once at top level, so every access shares one logger named
 * "Transaction", built on first use.
 */
internal val Log.Companion.transaction by lazy { Log.get("Transaction") }

/**
 * Returns null only for the states before a reader is chosen (Initial through NoReaderAvailable);
 * every later state carries readerInfo. The when has no else, so adding a State subtype fails to
 * compile here until it is listed.
 */
internal fun Transaction.State.readerInfoOrNull(): SelectedReaderInfo? =
    when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> readerInfo
        is Transaction.State.ReservingReader -> readerInfo
        is Transaction.State.WaitingReaderConnected -> readerInfo
        is Transaction.State.WaitingReaderTurnedOn -> readerInfo
        is Transaction.State.ReaderUpdating -> readerInfo
        is Transaction.State.UpdateFailed -> readerInfo
        is Transaction.State.ReaderRebooting -> readerInfo
        is Transaction.State.WakingUpReader -> readerInfo
        is Transaction.State.SelectInstallment -> readerInfo
        is Transaction.State.SelectingInstallment -> readerInfo
        is Transaction.State.Preparing -> readerInfo
        is Transaction.State.WaitingForGratuity -> readerInfo
        is Transaction.State.GratuityNotSupported -> readerInfo
        is Transaction.State.CancelingGratuity -> readerInfo
        is Transaction.State.SelectingGratuity -> readerInfo
        is Transaction.State.WrongGratuityValue -> readerInfo
        is Transaction.State.Initializing -> readerInfo
        is Transaction.State.PresentCard -> readerInfo
        is Transaction.State.CardPresented -> readerInfo
        is Transaction.State.PreparingAccessibilityConfiguration -> readerInfo
        is Transaction.State.AccessibilityConfiguration -> readerInfo
        is Transaction.State.ConfiguringAccessibilityMode -> readerInfo
        is Transaction.State.CancelingAccessibilityMode -> readerInfo
        is Transaction.State.PaymentAppList -> readerInfo
        is Transaction.State.SelectingPaymentApp -> readerInfo
        is Transaction.State.PinEntrance -> readerInfo
        is Transaction.State.WrongPinEntered -> readerInfo
        is Transaction.State.Authorizing -> readerInfo
        is Transaction.State.RequireSignature -> readerInfo
        is Transaction.State.UploadingSignature -> readerInfo
        is Transaction.State.RemoveCard -> readerInfo
        is Transaction.State.Canceling -> readerInfo
        is Transaction.State.Approved -> readerInfo
        is Transaction.State.Completed -> readerInfo
        is Transaction.State.Failed -> readerInfo
        is Transaction.State.CompletingFailedTransaction -> readerInfo
    }

/**
 * Matches readerInfoOrNull except for BluetoothDisabled, which gives null here but non-null
 * readerInfo there. So a non-null readerInfo does not imply a non-null reader. Like
 * readerInfoOrNull, the when has no else, so every new State must be listed here too.
 */
internal fun Transaction.State.readerOrNull(): Reader? =
    when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> null
        is Transaction.State.ReservingReader -> reader
        is Transaction.State.WaitingReaderConnected -> reader
        is Transaction.State.WaitingReaderTurnedOn -> reader
        is Transaction.State.ReaderUpdating -> reader
        is Transaction.State.UpdateFailed -> reader
        is Transaction.State.ReaderRebooting -> reader
        is Transaction.State.WakingUpReader -> reader
        is Transaction.State.SelectInstallment -> reader
        is Transaction.State.SelectingInstallment -> reader
        is Transaction.State.Preparing -> reader
        is Transaction.State.WaitingForGratuity -> reader
        is Transaction.State.GratuityNotSupported -> reader
        is Transaction.State.CancelingGratuity -> reader
        is Transaction.State.SelectingGratuity -> reader
        is Transaction.State.WrongGratuityValue -> reader
        is Transaction.State.Initializing -> reader
        is Transaction.State.PresentCard -> reader
        is Transaction.State.CardPresented -> reader
        is Transaction.State.PreparingAccessibilityConfiguration -> reader
        is Transaction.State.AccessibilityConfiguration -> reader
        is Transaction.State.ConfiguringAccessibilityMode -> reader
        is Transaction.State.CancelingAccessibilityMode -> reader
        is Transaction.State.PaymentAppList -> reader
        is Transaction.State.SelectingPaymentApp -> reader
        is Transaction.State.PinEntrance -> reader
        is Transaction.State.WrongPinEntered -> reader
        is Transaction.State.Authorizing -> reader
        is Transaction.State.RequireSignature -> reader
        is Transaction.State.UploadingSignature -> reader
        is Transaction.State.RemoveCard -> reader
        is Transaction.State.Canceling -> reader
        is Transaction.State.Approved -> reader
        is Transaction.State.Completed -> reader
        is Transaction.State.Failed -> reader
        is Transaction.State.CompletingFailedTransaction -> reader
    }
