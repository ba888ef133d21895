/*
 * Handles a USB device attachment for a card reader and turns it into a direct-pair link. The view
 * model's direct-pair state drives the flow: while fetching nothing happens, a failure closes the
 * activity, and a success builds an https app-link URI. That URI goes to the host app if the SDK
 * is not initialized, to the latest active transaction if there is one, or else to the card reader
 * direct-pair screen, and the activity then finishes. The view model gets three hooks bound to
 * this activity, and each one reads CardReaderFeature.Configuration and falls back quietly when
 * that throws a RuntimeException.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceAttachedActivity
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.features.show
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal open class ReaderUsbDeviceAttachedActivity : UsbDeviceAttachedActivity() {
    private val logger = Log.get("ReaderUsbDeviceAttachedActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader_usb_device_attached)
        // With no attached device there is nothing to pair, so the activity closes at once;
        // `return finish()` compiles because finish returns Unit.
        val usbDevice = attachedUsbDevice ?: return finish()
        val usbManager = UsbManager.create(this)
        // The delegate is lazy, so the factory only runs on the first access inside
        // handleDirectPairUriState, and only if the view model store holds no instance yet.
        val viewModel by viewModels<ReaderUsbDeviceAttachedViewModel> {
            getViewModelFactory(ConnectedReaderInfoProvider.create(usbManager), usbDevice)
        }

        handleDirectPairUriState(viewModel)
    }

    private fun getViewModelFactory(
        connectedReaderInfoProvider: ConnectedReaderInfoProvider,
        usbDevice: UsbDevice,
    ): ViewModelProvider.Factory {
        return viewModelFactory {
            // The function references are bound to this activity instance, so the view model calls
            // back into it for the transaction, the reader check and the USB wait.
            initializer {
                ReaderUsbDeviceAttachedViewModel(
                    readerInfoProvider = connectedReaderInfoProvider,
                    usbDevice = usbDevice,
                    getActiveTransaction = ::getActiveTransaction,
                    hasActiveReader = ::hasActiveReader,
                    waitReaderConnectToUsb = ::waitReaderToBeConnectedWithUsb,
                )
            }
        }
    }

    private fun handleDirectPairUriState(viewModel: ReaderUsbDeviceAttachedViewModel) {
        // Collection runs in lifecycleScope, so it stops when the activity is destroyed.
        viewModel.directPairUriState.onEach { directPairUriState ->
            when (directPairUriState) {
                is DirectPairUriState.Fetching -> Unit
                is DirectPairUriState.Failed -> finish()
                is DirectPairUriState.Successful -> handleDirectPairSuccess(directPairUriState)
            }
        }.launchIn(lifecycleScope)
    }

    private fun handleDirectPairSuccess(state: DirectPairUriState.Successful) {
        val host = getString(R.string.app_link_direct_pair_http_host)
        val path = getString(R.string.app_link_direct_pair_http_path).let {
            if (it.startsWith("/")) it.replaceFirst("/", "") else it
        }

        val uri = Uri.Builder()
            .scheme("https")
            .authority(host)
            .appendPath(path).apply {
                // Each query pair is appended in the map's iteration order and encoded by the
                // builder.
                state.queryParams.forEach { (key, value) ->
                    appendQueryParameter(key, value)
                }
            }
            .build()

        logger.d("Uri is $uri")
        if (!TorlatroSDK.isInitialized()) {
            val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName)
            // If no activity in this package resolves the link, nothing is started, but the
            // activity still finishes below.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } else if (state.activeTransaction != null) {
            state.activeTransaction?.action(Transaction.Action.DirectPair(uri.toString()))
        } else {
            startActivity(
                CardReaderAction.DirectPair(uri).show(this).apply {
                    // Assigning flags replaces any flags already set on the returned intent,
                    // leaving only CLEAR_TOP.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                },
            )
        }

        // Reached after every branch, so a successful state always closes this activity.
        finish()
    }

    /**
     * Suspends until the readers state reports once. The observer removes itself on its first
     * onNext, so later states are ignored. The result is true only for HasReaders with at least
     * one Connected reader that has an active transaction. Any RuntimeException gives false.
     */
    internal suspend fun hasActiveReader(): Boolean {
        return try {
            val readersManagerState = CardReaderFeature.Configuration.readersManagerState
            // Takes the first reported state only
            suspendCancellableCoroutine { cont ->
                readersManagerState.addObserver(object : StateObserver<ReadersManager.State> {
                    override fun onNext(state: ReadersManager.State) {
                        readersManagerState.removeObserver(this)
                        val hasReaders = state as? ReadersManager.State.HasReaders
                        cont.resume(
                            hasReaders?.readers?.any { reader ->
                                reader is CardReaderState.Connected && reader.hasActiveTransaction
                            } ?: false,
                        )
                    }
                })
            }
        } catch (e: RuntimeException) {
            false
        }
    }

    private suspend fun waitReaderToBeConnectedWithUsb(serial: String) {
        // Waits at most 5000 ms. The result of withTimeoutOrNull is discarded, so a timeout
        // returns normally and the caller cannot tell it apart from a match.
        withTimeoutOrNull(5000L) {
            val readersManagerState = try {
                CardReaderFeature.Configuration.readersManagerState
            } catch (e: RuntimeException) {
                // If the configuration is unavailable, the wait ends at once without observing
                // anything.
                return@withTimeoutOrNull
            }
            suspendCancellableCoroutine<Unit> { cont ->
                val observer = object : StateObserver<ReadersManager.State> {
                    override fun onNext(state: ReadersManager.State) {
                        // Empty and NoUserProfile end the wait. HasReaders ends it when the reader
                        // with this serial is gone, or when it is Connected as a
                        // MultiTransportReader whose active transport is USB. A reader that is
                        // connected over another transport, or not connected, keeps the wait
                        // going.
                        val isDone = when (state) {
                            is ReadersManager.State.Empty,
                            is ReadersManager.State.NoUserProfile,
                            -> {
                                true
                            }
                            is ReadersManager.State.HasReaders -> {
                                val reader = state.readers.firstOrNull { reader -> reader.info.serial == serial }
                                if (reader == null) {
                                    // List of paired readers updated, our reader was removed
                                    true
                                } else if (reader is CardReaderState.Connected) {
                                    val multiTransportReader = reader.reader as? MultiTransportReader
                                    val usbTransportType: TransportType = TransportType.Usb
                                    multiTransportReader?.activeTransportType?.value == usbTransportType
                                } else {
                                    false
                                }
                            }
                            is ReadersManager.State.Initial,
                            is ReadersManager.State.Loading,
                            is ReadersManager.State.Paused,
                            -> {
                                false
                            }
                        }
                        if (isDone) {
                            // The observer is removed before resuming, so a later state cannot
                            // resume the same continuation again.
                            readersManagerState.removeObserver(this)
                            cont.resume(Unit)
                        }
                    }
                }
                readersManagerState.addObserver(observer)
                // On timeout or cancellation the observer is unregistered, so it does not outlive
                // the wait.
                cont.invokeOnCancellation { readersManagerState.removeObserver(observer) }
            }
        }
    }

    /**
     * Returns the last entry of the active transactions. It gives null when the list is empty or
     * when reading the configuration throws a RuntimeException.
     */
    internal fun getActiveTransaction() =
        try {
            CardReaderFeature.Configuration.run { transactionsManager.activeTransactions.value.lastOrNull() }
        } catch (e: RuntimeException) {
            null
        }
}
