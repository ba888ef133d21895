package com.obdatra.sdk.core.internal.terminal.types.miura.paramupdate

import android.content.res.Resources
import android.util.Base64
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.objects.SoftwareInfo
import com.obdatra.sdk.android.terminal.miura.api.utils.DisplayTextUtils
import com.obdatra.sdk.android.terminal.miura.api.utils.StreamBinaryFile
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.ResetDeviceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.HipsParamUpdateRequestBody
import com.obdatra.sdk.core.internal.model.ParamUpdate
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.core.internal.types.ParamFileType
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import okhttp3.ResponseBody

/**
 * Holds mutable state (appliedUpdates, retryCount), so two param updates running at once on the
 * same instance would share and overwrite that state.
 */
internal class RxMiuraParamUpdates(
    private val device: Device,
    private val miuraManager: MiuraManager,
    private val hipsDataSource: HipsDataSource,
    private val terminalSettingsDao: TerminalSettingsDao,
    private val schedulerProvider: SchedulerProvider,
    private val appResources: Resources,
    private val logger: Logger,
    private val storagePath: String,
) {

    private val interfaceType = InterfaceType.MPI
    private val logTag = "RxMiuraParamUpdates"
    private val connector = RxConnector<CheckParamResult>(device, miuraManager, appResources, logger)

    /**
     * This list is cleared at the start of each install round. It only collects updates whose file
     * streamed successfully, and its ids become update_ids in the completion request. A failed
     * hard reset or reboot does not remove an entry.
     */
    private val appliedUpdates = arrayListOf<ParamUpdate>()

    private var retryCount: Int = 0
    private val maxRetries = 10

    init {
        // Create the file directory if needed
        File(storagePath).apply {
            // mkdir creates only the last path segment and returns false when the directory
            // already exists. The result is only logged.
            logger.log(logTag, "init: Directory created: ${mkdir()} for $absolutePath")
        }
    }

    /**
     * Performs a check for updates calling the check API to determine if updates are
     * required. Once the results are returned, updates are performed if required and the result
     * of the overall operation is provided as a [CheckParamResult].
     *
     * @param bundle A [ParamUpdateBundle] object containing the state of the terminal system
     *    configuration for a POST api call delivering status of the terminal
     * @return An RxJava [Observable] of [CheckParamResult] representing the parameter update
     *    result. This can represent completing the update successfully or ending the update
     *    in a failure state
     */
    fun startParamUpdate(bundle: ParamUpdateBundle): Observable<CheckParamResult> {
        // The body blocks for downloads, resets and reboots, which can take many minutes.
        // subscribeOn moves that work onto the io scheduler.
        return Observable.create<CheckParamResult> { emitter ->
            try {
                logger.log(logTag, "startParamUpdate initializing.. ")
                emitter.onNext(CheckParamResult.Initializing)

                // Get the calling cashier token associated to the terminal and collect
                // initial state of the terminal configuration
                val updateBundle = getParamUpdateBundle(
                    cashierToken = bundle.cashierToken,
                    emitter = emitter
                )

                // retryCount is shared by every recursive round of initializeUpdates. It is reset
                // once per startParamUpdate call, so the cap applies to the whole run and not to
                // each round.
                retryCount = 0
                // Perform an initial check for updates against the needed terminal
                val postCheckResult = postCheckApi(
                    paramUpdateRequestBody = HipsParamUpdateRequestBody.from(updateBundle)
                )

                // Only UpdatesAvailable starts an install. Success, TerminalBlocked and Failure
                // are emitted as they are.
                when (postCheckResult) {
                    is CheckParamResult.UpdatesAvailable -> {
                        initializeUpdates(
                            updates = postCheckResult.updates,
                            cashierToken = updateBundle.cashierToken,
                            emitter = emitter
                        )
                    }
                    else -> {
                        emitter.onNext(postCheckResult)
                    }
                }

                // Failure results emitted inside the flow are normal items, so the stream still
                // completes normally after them.
                emitter.onComplete()
            } catch (e: Exception) {
                logger.log(logTag, "startParamUpdate interrupted.. ")
                // Calling onError on an emitter that is already disposed would send the error to
                // RxJavaPlugins' global handler instead, so the error is only delivered while a
                // subscriber is still attached.
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { error ->
                if (error is HipsException) {
                    CheckParamResult.Failure(error)
                } else {
                    // Errors that are not HipsException are reported, and the original message is
                    // appended to the localized text.
                    error.reportException(InternalReasonCode.TERMINAL_UPDATE_PARAMS_FAILED)
                    CheckParamResult.Failure(
                        HipsException(
                            hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error) + " ${error.message}",
                            internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_FAILED
                        )
                    )
                }
            }
    }

    /**
     * Calls the check API to determine whether any updates are available.
     * Successful responses without any updates will result in the return of a
     * [CheckParamResult.Success] result. If updates are available the [CheckParamResult.UpdatesAvailable]
     * result will carry the updates and an indicator to the application that updates are needed as
     * opposed to successful or failed statuses.
     *
     * If a blocked status is returned the [CheckParamResult.TerminalBlocked] result is provided,
     * on any other error the [CheckParamResult.Failure] result is provided.
     *
     * @param paramUpdateRequestBody The generated request body object which is built with
     *    current state of terminal device and system configuration
     * @return The result of the Api call to the server
     */
    private fun postCheckApi(
        paramUpdateRequestBody: HipsParamUpdateRequestBody,
    ): CheckParamResult {
        return when (val response = hipsDataSource.postParamUpdates(
            hipsParamUpdateRequestBody = paramUpdateRequestBody,
            deviceAddressPath = device.address,
        )) {
            is HipsApiResponse.Success -> {
                // The comparison with true treats a null blocked flag as not blocked.
                if (response.result.blocked == true) {
                    CheckParamResult.TerminalBlocked(
                        error = Throwable("Terminal is blocked. Contact https://vendor.example/support")
                    )
                } else {
                    val updates = response.result.updates
                    // A null or empty update list means the terminal is current. The settings from
                    // the response are then persisted and Success is returned.
                    if (updates.isNullOrEmpty()) {
                        // Save terminal settings from the API response
                        (terminalSettingsDao.getSettings(device.address)?.map()
                            ?: TerminalSettings.EMPTY.copy(parameterUpdateAt = "-3")).let { settings ->
                                // Store the settings received from the API, retaining the ID of
                                // the existing or newly created settings.
                                val mappedSettings = response.result.map()
                                // Only the id is taken from the stored or fallback settings. It
                                // keeps upsert on the same row for this device, and every other
                                // field comes from the response.
                                mappedSettings.id = settings.id
                                mappedSettings.terminalMacAddress = device.address
                                terminalSettingsDao.upsert(mappedSettings)

                                CheckParamResult.Success
                            }
                    } else {
                        // Parse the successful response to deliver back updates to the client
                        val paramUpdates = updates.map { paramUpdateResponse ->
                            ParamUpdate(
                                id = paramUpdateResponse.id,
                                fileName = paramUpdateResponse.name,
                                fileType = ParamFileType.getType(paramUpdateResponse.file_type),
                                fileVersion = paramUpdateResponse.version ?: "",
                                fileContentBase64 = paramUpdateResponse.content_base64 ?: "",
                                resourceUrl = paramUpdateResponse.resource_uri ?: "",
                            )
                        }.sortedBy { it.id }
                            .mapIndexed { index, update ->
                                update.copy(
                                    index = index + 1,
                                    total = updates.size
                                )
                            }

                        CheckParamResult.UpdatesAvailable(paramUpdates)
                    }
                }
            }
            is HipsApiResponse.Failure -> {
                // API failures are returned as a Failure value, not thrown, so the caller emits
                // them as a normal item.
                CheckParamResult.Failure(
                    error = HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.getReason((response.error as HipsNetworkError).error.type),
                        errorMessage = (response.error as HipsNetworkError).error.message,
                        internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_POST_FAILED,
                    ),
                )
            }
        }
    }

    /**
     * Performs parameter updates for a list of [ParamUpdate] entries. Through the process individual
     * update status is delivered through the provided [ObservableEmitter] while the process iterates
     * through the list of updates.
     *
     * @param updates A list of [ParamUpdate] entries that were returned from the POST API.
     *    There can be a single update or multiple updates required.
     * @param cashierToken The cashier token for the authorization of the device as a unique
     *    identifier
     * @param emitter The callback emitter to deliver updates to the application callback
     */
    private fun initializeUpdates(
        updates: List<ParamUpdate>,
        cashierToken: String?,
        emitter: ObservableEmitter<CheckParamResult>,
    ) {
        emitter.onNext(CheckParamResult.InProgress)
        appliedUpdates.clear()
        logger.log(logTag, "---- initializeUpdates ----")
        logger.log(logTag, "---- Applied updates: ${appliedUpdates.size} ----")

        val fileResults = arrayListOf<FileResult>()
        // Every file is written to storage before anything is installed. A single download or
        // decode failure therefore ends the round with the terminal untouched.
        updates.forEach {
            try {
                emitter.onNext(CheckParamResult.DownloadingFiles)
                val result = materializeUpdateFile(
                    update = it,
                    emitter = emitter,
                )

                if (result.isFileCreated) {
                    fileResults.add(result)
                } else {
                    emitter.onNext(
                        CheckParamResult.Failure(
                            HipsException(
                                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_FILE_GENERATION_FAILED
                            )
                        )
                    )
                    return
                }
            } catch (error: HipsException) {
                emitter.onNext(CheckParamResult.Failure(error))
                return
            } catch (_: IOException) {
                // Catch error when failure to write or download parameter update fails
                emitter.onNext(
                    CheckParamResult.Failure(
                        HipsException(
                            hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                            internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_FILE_GENERATION_FAILED
                        )
                    )
                )
                return
            }
        }

        // An install failure disconnects and returns without sending the completion request.
        try {
            installAllUpdates(
                updates = fileResults.map { it.paramUpdate },
                emitter = emitter
            )
        } catch (error: HipsException) {
            emitter.onNext(CheckParamResult.Failure(error))
            // Disconnects so the terminal is not left connected after a failed install. A failure
            // during download returns earlier without this call.
            connector.disconnect(
                disconnectionTimeout = 5.seconds.inWholeMilliseconds,
                emitter = emitter
            ) { }
            return
        }

        emitter.onNext(CheckParamResult.UpdateFinalizing)
        // The terminal state is read again after installation, so the completion request reports
        // the versions now on the device.
        val bundle = getParamUpdateBundle(
            cashierToken = cashierToken,
            emitter = emitter
        )
        // update_ids lets the server tell which updates were applied. Updates that were downloaded
        // but failed to stream are left out.
        val requestBundle = HipsParamUpdateRequestBody.from(bundle).copy(
            applied_updates = appliedUpdates.map { it.id }
        )

        logger.log(logTag, "---- performApiUpdateComplete ----")
        logger.log(logTag, "---- Applied updates: ${appliedUpdates.map { it.id }} ----")

        // Perform an update complete POST API check for updates again which will
        // double check if there are updates and replays the update if needed.
        val updateCompleteResult = postCheckApi(
            paramUpdateRequestBody = requestBundle
        )

        // Any result other than UpdatesAvailable, including TerminalBlocked and Failure, is passed
        // through unchanged.
        when (updateCompleteResult) {
            is CheckParamResult.UpdatesAvailable -> {
                // Recursive call to loop again if needed. Up to the max number of retries
                // defined by `maxRetries` value above.
                if (retryCount < maxRetries) {
                    retryCount += 1
                    initializeUpdates(
                        updates = updateCompleteResult.updates,
                        cashierToken = cashierToken,
                        emitter = emitter
                    )
                } else {
                    emitter.onNext(
                        CheckParamResult.Failure(
                            HipsException(
                                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_APPLIED_CHECK_FAILED
                            )
                        )
                    )
                }
            }
            else -> {
                emitter.onNext(updateCompleteResult)
            }
        }

        // At this phase, no matter the result we always want to disconnect at the
        // end of any update event.
        connector.disconnect(
            disconnectionTimeout = 5.seconds.inWholeMilliseconds,
            emitter = emitter
        ) { }
    }

    /**
     * Acquires a [ParamUpdateBundle] that can be used in the construction of requests to the
     * parameter update APIs
     *
     * @param cashierToken The cashier token that is associated to the Miura device
     * @param emitter The callback emitter to deliver updates to the application callback
     * @return A [ParamUpdateBundle] object which holds a set of terminal state information needed
     *    for the api requests
     * @throws HipsException when terminal connection fails or unable to acquire MpiClient
     */
    private fun getParamUpdateBundle(
        cashierToken: String?,
        emitter: ObservableEmitter<CheckParamResult>,
    ): ParamUpdateBundle {
        // Assert the connection before beginning any request
        if (!assertTerminalConnection(emitter)) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE
            )
        }

        val mpiClient = miuraManager.mpiClient
            ?: throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE_MPI_INIT,
            )

        // Each time the connection is asserted, call reset device to acquire the needed
        // software information of the device which is used to construct the final
        // [ParamUpdateBundle] object
        val softwareInfo: SoftwareInfo? = mpiClient.resetDevice(
            interfaceType,
            ResetDeviceType.Soft_Reset
        )

        // An additional configuration call is made to acquire the needed configuration
        // information of the device
        val result = mpiClient.configuration

        // Disconnect from the terminal, the initial calls for the data acquisition are complete
        connector.disconnect(
            disconnectionTimeout = 5.seconds.inWholeMilliseconds,
            emitter = emitter
        ) { }

        // This check runs after the disconnect, so the terminal is released before the null result
        // is thrown.
        if (result == null || softwareInfo == null) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE_INFO
            )
        }

        val terminalSoftwareInfo = com.obdatra.sdk.core.internal.result.SoftwareInfo(
            softwareInfo.serialNumber,
            softwareInfo.osType,
            softwareInfo.osVersion,
            softwareInfo.mpiType,
            softwareInfo.mpiVersion,
            true,
            true,
        )

        return ParamUpdateBundle(
            terminalSoftwareInfo.osVersion,
            terminalSoftwareInfo.mpiVersion,
            pedConfig = PEDConfig(result),
            cashierToken = cashierToken,
        )
    }

    /**
     * Delivers an update to the provided [ParamUpdate]. This is a blocking operation which
     * will occupy the thread while transfers and devices are being reset after the transfer
     * is complete.
     *
     * @param update The [ParamUpdate] entry to update on the device
     * @param message The message displayed on the terminal during the update operation
     * @param emitter The callback emitter to deliver updates to the application callback
     */
    private fun installUpdate(
        update: ParamUpdate,
        message: String,
        emitter: ObservableEmitter<CheckParamResult>,
    ) {
        emitter.onNext(CheckParamResult.InstallingFiles)
        if (!assertTerminalConnection(emitter)) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE
            )
        }

        val mpiClient = miuraManager.mpiClient
            ?: throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE_MPI_INIT,
            )

        // Order matters here. The message is shown first, the device files are cleared, the new
        // file is streamed, and only then does the hard reset apply it. The results of clear,
        // reset and reboot are not checked before continuing.
        displayMessage(message, mpiClient)
        clearDeviceFiles(mpiClient)
        val installSuccess = installFileOnTerminal(
            update = update,
            mpiClient = mpiClient,
            emitter = emitter,
        )
        if (installSuccess) {
            // Recording depends only on the streaming result.
            appliedUpdates.add(update)
        }

        // Hard reset the device is required immediately after executing an update
        hardResetDevice(mpiClient = mpiClient, emitter = emitter)

        // Rebooting the device introduces a blocking call that will occupy the calling thread
        rebootDevice(
            waitMillis = 30.seconds.inWholeMilliseconds,
            emitter = emitter
        )
    }

    /**
     * Connects only when not already connected. The result is that of connect, which has a 10
     * second timeout.
     */
    private fun assertTerminalConnection(emitter: ObservableEmitter<CheckParamResult>): Boolean {
        return if (connector.isConnected()) {
            true
        } else {
            connector.connect(
                connectionTimeout = 10.seconds.inWholeMilliseconds,
                emitter = emitter,
            ) { }
        }
    }

    /**
     * Delivers two [ParamUpdate] entries as an installed update pair to the device. This is a
     * blocking operation which will occupy the thread while transfers are ongoing and after
     * devices are reset.
     *
     * @param update The first [ParamUpdate] entry to update on the device
     * @param pairedUpdate The second [ParamUpdate] entry to update on the device as a pair
     *    the both `update` and `pairedUpdate` properties expected to be distinct in file
     *    types (i.e. firmware and paired support)
     * @param message The message displayed on the terminal during the update operation
     * @param emitter The callback emitter to deliver updates to the application callback
     */
    private fun installUpdatePair(
        update: ParamUpdate,
        pairedUpdate: ParamUpdate,
        message: String,
        emitter: ObservableEmitter<CheckParamResult>,
    ) {
        emitter.onNext(CheckParamResult.InstallingFiles)
        if (!assertTerminalConnection(emitter)) {
            throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE
            )
        }

        val mpiClient = miuraManager.mpiClient
            ?: throw HipsException(
                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE_MPI_INIT,
            )

        displayMessage(message, mpiClient)
        clearDeviceFiles(mpiClient)
        // Both files are streamed after a single clear and before a single hard reset. The second
        // is streamed even when the first fails, and each is recorded on its own result.
        val installSuccess = installFileOnTerminal(
            update = update,
            mpiClient = mpiClient,
            emitter = emitter
        )
        val secondarySuccess = installFileOnTerminal(
            update = pairedUpdate,
            mpiClient = mpiClient,
            emitter = emitter
        )
        if (installSuccess) {
            appliedUpdates.add(update)
        }
        if (secondarySuccess) {
            appliedUpdates.add(pairedUpdate)
        }

        // Hard reset the device is required immediately after executing an update
        hardResetDevice(mpiClient = mpiClient, emitter = emitter)

        // Rebooting the device introduces a blocking call that will occupy the calling thread
        rebootDevice(
            waitMillis = 30.seconds.inWholeMilliseconds,
            emitter = emitter
        )
    }

    /**
     * Delivers a [ParamUpdate] entry to the terminal device. This is a blocking call, so it occupies
     * the calling thread while any updates are playing. A discrete value result is returned to
     * ensure the update was successful. Failure updates are not delivered at this point.
     *
     * @param update The [ParamUpdate] entry delivered to the terminal device
     * @param mpiClient The [MpiClient] for interaction with the MPI device
     * @param emitter The callback emitter to deliver updates to the application callback
     * @return A discrete success result after the update occurs or notification the update
     *    was not successful. No failure updates are delivered.
     */
    private fun installFileOnTerminal(
        update: ParamUpdate,
        mpiClient: MpiClient,
        emitter: ObservableEmitter<CheckParamResult>
    ): Boolean {
        logger.log(logTag, "installFileOnTerminal: $update ")
        val downloadedFile = File(storagePath, update.fileName)
        // A missing file returns false without emitting anything. The update is then left out of
        // appliedUpdates.
        if (!downloadedFile.exists()) {
            return false
        }

        val fileInputStream = FileInputStream(downloadedFile)
        // For a FileInputStream on a fresh file, available() gives the remaining bytes, which here
        // is the whole file size.
        val totalBytes = fileInputStream.available()
        // The lambda reports progress as a whole percentage. For example, 512 of 2048 bytes
        // reports 25.
        val installResult = fileInputStream.use {
            StreamBinaryFile.streamBinaryFile(
                mpiClient,
                interfaceType,
                update.fileName,
                fileInputStream,
            ) { numberOfBytesWritten ->
                // Report the install progress as a percentage of the file size
                emitter.onNext(
                    CheckParamResult.InstallProgress(
                        numberOfBytesWritten * 100 / totalBytes,
                        update.index,
                        update.total
                    )
                )
            }
        }
        // The local copy is deleted whatever the install result was, so a later round has to
        // download or decode it again.
        val delete = downloadedFile.delete()
        logger.log(logTag, "downloadedFile deleted $delete")
        return installResult
    }

    /**
     * Resets the terminal device removing any files associated and allowing files to be downloaded for
     * the client. This clear files operation is done before streaming files to the device.
     *
     * @param mpiClient The [MpiClient] for interaction with the MPI device
     * @return A discrete value indicating whether the operation completed successfully
     */
    private fun clearDeviceFiles(mpiClient: MpiClient): Boolean {
        // A non-null reset result is taken as success.
        mpiClient.resetDevice(
            interfaceType,
            ResetDeviceType.Clear_Files
        )?.let {
            return true
        }
        return false
    }

    /**
     * Executes a request to present a provided message in the center of the terminal display
     *
     * @param message The message to present on the display of the terminal
     * @param mpiClient The [MpiClient] for interaction with the MPI device
     * @return A discrete state specifying whether the message was able to be displayed
     */
    private fun displayMessage(message: String, mpiClient: MpiClient?) : Boolean {
        // A null client, or a null display result, returns false.
        DisplayTextUtils.getCenteredText(message).let { displayMessage ->
            mpiClient?.displayText(
                interfaceType,
                displayMessage,
                true,
                false,
                false
            )?.let {
                return true
            }
        }
        return false
    }

    /**
     * Executes a hard reset request to the terminal device to fully restart the operating system.
     *
     * @param mpiClient The [MpiClient] for interaction with the MPI device
     * @param emitter The callback emitter to deliver updates to the application callback
     * @return A discrete state specifying whether the reset was successful
     */
    private fun hardResetDevice(mpiClient: MpiClient, emitter: ObservableEmitter<CheckParamResult>): Boolean {
        emitter.onNext(CheckParamResult.ApplyingUpdates)

        val resetResult = mpiClient.resetDevice(
            interfaceType,
            ResetDeviceType.Hard_Reset
        )
        logger.log(logTag, "file upload: hard reset $resetResult")
        // A null reset result counts as failure.
        return resetResult != null
    }

    /**
     * Executes a reboot sequence against a terminal device where the result is a discrete state
     * specifying whether the sequence was completed successfully or not.
     *
     * _______________ Blocking Sequence ________________
     * 1. Disconnect from the device
     * 2. Wait for the provided number of milliseconds
     * 3. Call and busy-wait for the device to report disconnect
     *    (max timeout of 600 seconds and delay of 1 second)
     * 4. Once disconnected, attempt to reconnect and display a reboot complete message
     *    (max timeout of 600 seconds and delay of 1 second)
     * _______________ Blocking Sequence ________________
     *
     * @param waitMillis A timeout window in milliseconds
     * @param emitter The callback emitter to deliver updates to the application callback
     * @return A discrete state if the reboot process was successful
     */
    private fun rebootDevice(
        waitMillis: Long,
        emitter: ObservableEmitter<CheckParamResult>
    ): Boolean {
        emitter.onNext(CheckParamResult.RebootingDevice)

        val disconnectResult = connector.disconnect(
            disconnectionTimeout = 5.seconds.inWholeMilliseconds,
            emitter = emitter
        ) { }
        // The first poll only happens after this wait: 30 seconds for single and paired installs,
        // 10 seconds for the grouped files.
        Thread.sleep(waitMillis)

        // Polls the manager's own connector rather than the local one, and treats a missing
        // connector as disconnected.
        var isDeviceConnected = miuraManager.connector?.isConnected() ?: false
        var currentTimeoutMillis = 0.toLong()
        val timeoutMillis = 600.seconds.inWholeMilliseconds
        logger.log(
            logTag,
            "rebootingDevice... disconnect $disconnectResult and wait $timeoutMillis" + "ms"
        )

        // Wait for the device to disconnect successfully
        while (isDeviceConnected && currentTimeoutMillis < timeoutMillis) {
            val sleepInterval = 1.seconds.inWholeMilliseconds
            Thread.sleep(sleepInterval)

            isDeviceConnected = miuraManager.connector?.isConnected() ?: false
            logger.log(
                logTag,
                "Waiting to disconnect after hard reset ...... isDeviceConnected $isDeviceConnected $currentTimeoutMillis < $timeoutMillis"
            )
            currentTimeoutMillis += sleepInterval
        }

        // If the device is still connected the reboot is not completed and the reboot process is
        // aborted without a successful status.
        if (isDeviceConnected) {
            logger.log(logTag, "Terminal did not reboot before timeout hit, abort since update was not applied")
            return false
        }

        var isConnectionSuccessfulAfterReboot = false
        var isRebootCompleteScreenDisplayed = false

        currentTimeoutMillis = 0
        // The timeout counter only advances by the 1 second sleep at the end of each pass. Time
        // spent in connect (up to 10 seconds) and in the 3 second wait is not counted, so
        // wall-clock time can go well beyond 600 seconds.
        while (!isRebootCompleteScreenDisplayed && currentTimeoutMillis < timeoutMillis) {
            // Once connected, later passes skip connect and only retry the display.
            if (!isConnectionSuccessfulAfterReboot) {
                connector.connect(
                    connectionTimeout = 10.seconds.inWholeMilliseconds,
                    emitter = emitter,
                    result = {
                        isConnectionSuccessfulAfterReboot = it == ConnectionResult.Connected
                    }
                )
            }

            if (isConnectionSuccessfulAfterReboot) {
                val displayMessageResult = displayMessage("REBOOT COMPLETE", miuraManager.mpiClient)

                logger.log(
                    logTag,
                    "Attempting to write message to terminal, step 1 ...... $displayMessageResult"
                )

                // Wait for 3 seconds to give the terminal enough time to update
                Thread.sleep(3.seconds.inWholeMilliseconds)

                // The reboot only counts as complete when two display calls, 3 seconds apart, both
                // succeed.
                if (displayMessageResult) {
                    // The message is sent a second time to confirm the display
                    isRebootCompleteScreenDisplayed = displayMessage("REBOOT COMPLETE", miuraManager.mpiClient)

                    logger.log(
                        logTag,
                        "Attempting to write message to terminal, step 2 ...... $isRebootCompleteScreenDisplayed"
                    )
                }
            }

            logger.log(
                logTag,
                "Attempting to re-connect to terminal ...... $currentTimeoutMillis < $timeoutMillis"
            )
            val currentMillis = 1.seconds.inWholeMilliseconds
            Thread.sleep(currentMillis)
            currentTimeoutMillis += currentMillis
        }

        logger.log(logTag, "isConnectionSuccessfulAfterReboot $isRebootCompleteScreenDisplayed")

        // Reboot failure is emitted as an item, and the update flow continues after it.
        if (!isRebootCompleteScreenDisplayed) {
            emitter.onNext(
                CheckParamResult.Failure(
                    HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                        errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                        internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_REBOOT_FAILED,
                    )
                )
            )
        }

        return isRebootCompleteScreenDisplayed
    }

    /**
     * Writes the contained content from the [ParamUpdate] to disk. Content can be provided in via
     * Encoded Base 64 as content or via URL for download. Both of these operations occur on the
     * calling thread and are blocking operations.
     *
     * @param update The [ParamUpdate] which specifies the provided content files or URL to acquire
     *    the content and write to storage.
     * @param emitter The callback emitter to deliver updates to the application callback
     */
    private fun materializeUpdateFile(
        update: ParamUpdate,
        emitter: ObservableEmitter<CheckParamResult>,
    ): FileResult {
        return when {
            // Inline Base64 content takes priority over resourceUrl. When both are empty, the
            // result is isFileCreated = false and nothing is emitted here.
            update.fileContentBase64.isNotEmpty() -> {
                emitter.onNext(CheckParamResult.DecodingFiles)
                // Base64.decode throws IllegalArgumentException on malformed input. That exception
                // is neither IOException nor HipsException, so it passes through initializeUpdates
                // and reaches onErrorReturn as error code 15.
                val decodedByteArray = Base64.decode(update.fileContentBase64, Base64.DEFAULT)

                // Write file output to disk
                val fileWriteSuccess = try {
                    val outputFile = File(storagePath, update.fileName)
                    decodedByteArray.inputStream().use { inputStream ->
                        outputFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    true
                } catch (e: IOException) {
                    false
                }

                FileResult(
                    isFileCreated = fileWriteSuccess,
                    paramUpdate = update,
                )
            }

            update.resourceUrl.isNotEmpty() -> {
                logger.log(logTag, "downloadFileContent: ${update.resourceUrl} ")
                emitter.onNext(CheckParamResult.DownloadingFiles)

                try {
                    val response = hipsDataSource.downloadParamUpdates(update.resourceUrl)
                    val fileDownloadSuccess = if (response.isSuccessful) {
                        val writeStatus = writeResponseBody(
                            update = update,
                            responseBody = response.body()
                        )

                        if (!writeStatus) {
                            emitter.onNext(
                                CheckParamResult.Failure(
                                    HipsException(
                                        hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                                        errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                                        internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_FILE_DOWNLOAD_FAILED
                                    )
                                )
                            )
                            false
                        } else {
                            true
                        }

                    } else {
                        emitter.onNext(
                            CheckParamResult.Failure(
                                HipsException(
                                    hipsDeclineErrorCode = HipsDeclineErrorCode.API_CONNECTION_ERROR,
                                    errorMessage = appResources.getString(R.string.hips_core_decline_error_api_connection_error),
                                    internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_FILE_DOWNLOAD_API_FAILED
                                )
                            )
                        )
                        false
                    }

                    FileResult(
                        isFileCreated = fileDownloadSuccess,
                        paramUpdate = update,
                    )
                } catch (e: Exception) {
                    // Any exception from the download or write path, including IOException, is
                    // wrapped as HipsException 102. initializeUpdates catches it through its
                    // HipsException branch.
                    throw HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.API_CONNECTION_ERROR,
                        errorMessage = appResources.getString(R.string.hips_core_decline_error_api_connection_error),
                        internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_API_FAILED
                    )
                }
            }

            else -> {
                FileResult(
                    isFileCreated = false,
                    paramUpdate = update,
                )
            }
        }
    }

    /**
     * Pairs each update with whether its file was written to storage. Only results with
     * isFileCreated set are installed.
     */
    data class FileResult(
        val isFileCreated: Boolean,
        val paramUpdate: ParamUpdate,
    )

    /**
     * Helper function to write [responseBody] to storage
     */
    private fun writeResponseBody(update: ParamUpdate, responseBody: ResponseBody?): Boolean {
        /**
         * A null body counts as a failed write. An existing file with the same name is
         * overwritten.
         */
        return responseBody?.let {
            try {
                val outputFile = File(storagePath, update.fileName)
                responseBody.byteStream().use { inputStream ->
                    outputFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                true
            } catch (e: IOException) {
                false
            }
        } ?: false
    }

    /**
     * Install all updates via group to support any paired updates.
     */
    @Throws(HipsException::class)
    private fun installAllUpdates(updates: List<ParamUpdate>, emitter: ObservableEmitter<CheckParamResult>) {
        // Updates can be represented by grouped firmware or singular template and files
        //  1. The firmware files are represented by groups of firmware, firmware support to be
        //     acted on together.
        //  2. Template file located and acted on alone
        //  3. File updates can be executed as a group
        val (firmwareFiles, allNonFirmwareFiles) = updates.partition { update ->
            update.fileType == ParamFileType.FIRMWARE ||
                    update.fileType == ParamFileType.FIRMWARE_OS ||
                    update.fileType == ParamFileType.FIRMWARE_OS_SUPPORT ||
                    update.fileType == ParamFileType.FIRMWARE_KERNEL ||
                    update.fileType == ParamFileType.FIRMWARE_KERNEL_SUPPORT ||
                    update.fileType == ParamFileType.FIRMWARE_MPI ||
                    update.fileType == ParamFileType.FIRMWARE_MPI_SUPPORT
        }

        val (templateFiles, fileToDeliver) = allNonFirmwareFiles.partition { update ->
            update.fileType == ParamFileType.TEMPLATE
        }

        // find keeps only the first update of each firmware type, and any further duplicates of
        // that type are not installed.
        val firmware = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE }
        val firmwareOS = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE_OS }
        val firmwareOSSupport = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE_OS_SUPPORT }
        val firmwareKernel = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE_KERNEL }
        val firmwareKernelSupport = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE_KERNEL_SUPPORT }
        val firmwareMPI = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE_MPI }
        val firmwareMPISupport = firmwareFiles.find { it.fileType == ParamFileType.FIRMWARE_MPI_SUPPORT }

        // Only the first TEMPLATE update is installed; any others are not.
        val template = templateFiles.firstOrNull()

        // 1. Firmware updates
        firmware?.let {
            // Delete all files and wait for the download to complete, the hard reset installs the
            // file. During this time a waiting message is displayed on the device
            installUpdate(
                update = firmware,
                message = " Updating firmware\n Please Wait...",
                emitter = emitter
            )
        }

        // Since the OS and OS support are in a pair, we need to wait for the pair to complete before
        // taking additional actions in the updater.
        if (firmwareOS != null && firmwareOSSupport != null) {
            // A pair is installed only when both halves are present. A lone OS or kernel half is
            // skipped and never recorded in appliedUpdates.
            installUpdatePair(
                update = firmwareOS,
                pairedUpdate = firmwareOSSupport,
                message = " Updating firmware OS\n Please Wait...",
                emitter = emitter
            )
        }

        // Updating kernel involves the update pair
        if (firmwareKernel != null && firmwareKernelSupport != null) {
            installUpdatePair(
                update = firmwareKernel,
                pairedUpdate = firmwareKernelSupport,
                message = " Updating kernel\n Please Wait...",
                emitter = emitter
            )
        }

        // Updating of the MPI file, together with its support file when both are present
        if (firmwareMPI != null && firmwareMPISupport != null) {
            installUpdatePair(
                update = firmwareMPI,
                pairedUpdate = firmwareMPISupport,
                message = " Updating MPI\n Please Wait...",
                emitter = emitter
            )
        } else {
            (firmwareMPI ?: firmwareMPISupport)?.let {
                installUpdate(
                    update = it,
                    message = " Updating MPI\n Please Wait...",
                    emitter = emitter
                )
            }
        }

        // Trigger removal of all files and initiate install of a template individually
        template?.let {
            installUpdate(
                update = it,
                message = " Updating template\n Please Wait...",
                emitter = emitter
            )
        }

        // Trigger removal of all files other than firmware. These can be done as a group.
        // These include standard file updates.
        if (fileToDeliver.isNotEmpty()) {
            // All remaining non-firmware, non-template files share one clear, one hard reset and
            // one reboot. Their reboot wait is 10 seconds, compared with 30 seconds for single and
            // paired installs.
            emitter.onNext(CheckParamResult.InstallingFiles)

            if (!assertTerminalConnection(emitter)) {
                throw HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                    errorMessage = appResources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                    internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE
                )
            }

            val mpiClient = miuraManager.mpiClient
                ?: throw HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                    errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                    internalContext = InternalReasonCode.TERMINAL_UPDATE_PARAMS_COMPLETE_MPI_INIT
                )

            // The 10 second pause happens before any message or clear is sent to the terminal.
            Thread.sleep(10.seconds.inWholeMilliseconds)
            displayMessage(" Updating files\n Please Wait...", mpiClient)

            // The clear runs once before the loop. Clearing inside the loop would remove files
            // streamed earlier in the same group.
            clearDeviceFiles(mpiClient)

            fileToDeliver.forEach { fileUpdate ->
                val fileInstallSuccess = installFileOnTerminal(
                    update = fileUpdate,
                    mpiClient = mpiClient,
                    emitter = emitter,
                )
                if (fileInstallSuccess) {
                    appliedUpdates.add(fileUpdate)
                }
            }

            hardResetDevice(mpiClient = mpiClient, emitter = emitter)

            // Rebooting the device introduces a blocking call that will occupy the calling thread
            rebootDevice(
                waitMillis = 10.seconds.inWholeMilliseconds,
                emitter = emitter
            )
        }
    }

}
