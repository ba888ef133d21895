/*
 * Drives key injection as one Observable of InjectKeyResult steps on the io scheduler.
 * startInjectKey connects through the connector and checks the P2PE status. When needed it calls
 * injectKeys, which reads three certificate files, builds the request from them and the soft-reset
 * serial number, writes each returned update onto the terminal and imports them. fileContent and
 * readFile supply the bytes for those steps, and unexpected builds the HipsException for every
 * failure without its own code. Once connected, the terminal is disconnected whether injection
 * succeeds or fails, and any exception ends the stream as a Failure item rather than an error.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.ResetDeviceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.Constants
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsInjectKeysRequestBody
import com.obdatra.sdk.core.internal.model.Updates
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.MiuraFilesUtil
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Injects the payment keys into a Miura terminal: reads the terminal's certificates, asks the
 * terminal management server for keys (POST tms/inject), writes the key files it returns onto the
 * terminal and has the terminal import them into its encryption. Without forcing, a terminal whose
 * keys are already in place is left as it is.
 */
internal class RxMiuraInjectKey(
    private val device: Device,
    private val miuraManager: MiuraManager,
    private val hipsLoyaltyDataSource: HipsDataSource,
    private val schedulerProvider: SchedulerProvider,
    private val resources: Resources,
    private val terminalSettingsDao: TerminalSettingsDao,
    private val logger: Logger,
    private val deviceDir: String,
) {
    private val logTag = "RxMiuraInjectKey"
    private val interfaceType = InterfaceType.MPI
    private val connector = RxConnector<InjectKeyResult>(device, miuraManager, resources, logger)

    fun startInjectKey(forced: Boolean): Observable<InjectKeyResult> {
        return Observable.create<InjectKeyResult> { emitter ->
            try {
                emitter.onNext(InjectKeyResult.Initializing)
                // connect returns false when no connection was made; takeIf turns that into null,
                // so the elvis throws a terminal communication error before anything is sent to
                // the terminal.
                connector.connect(CONNECTION_TIMEOUT, emitter) { emitter.onNext(InjectKeyResult.OnConnectionResult(it)) }
                    .takeIf { it } ?: throw HipsException(
                    HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                    resources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                    130
                )
                // The inner try makes the finally disconnect after every connected attempt,
                // including one that throws during injection; a failed connect above skips it
                // because there is nothing to close.
                try {
                    val client = miuraManager.mpiClient ?: throw unexpected(131)
                    emitter.onNext(InjectKeyResult.InProgress)

                    val status = client.p2peStatus(interfaceType)
                    // Injection is skipped only when not forced and the status reports both PIN
                    // and SRED ready; a null status counts as not ready, so it still leads to
                    // injection.
                    if (!forced && status != null && status.isPINReady && status.isSREDReady) {
                        emitter.onNext(InjectKeyResult.UpToDate)
                    } else {
                        injectKeys(client, emitter)
                    }
                } finally {
                    connector.disconnect(DISCONNECTION_TIMEOUT, emitter) { emitter.onNext(InjectKeyResult.OnConnectionResult(it)) }
                }
                emitter.onNext(InjectKeyResult.InjectionSuccess)
                emitter.onComplete()
            } catch (e: Exception) {
                logger.log(logTag, "startInjectKey failed: ${e.message}", e)
                // tryOnError hands the exception to onErrorReturn below, which emits it as a
                // Failure item: a HipsException keeps its code, and anything else becomes an
                // unexpected error with context 132.
                emitter.tryOnError(e)
            }
        }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { error -> InjectKeyResult.Failure(error as? HipsException ?: unexpected(132, error)) }
    }

    private fun injectKeys(client: MpiClient, emitter: ObservableEmitter<InjectKeyResult>) {
        emitter.onNext(InjectKeyResult.InitializingP2PE)
        // P2PE is initialised before the certificates are read, so an error result stops the run
        // before any file is read or written.
        if (client.p2peInit(interfaceType).isError) throw unexpected(133)

        emitter.onNext(InjectKeyResult.ReadingP2PEFiles)
        val terminalCert = readFile(client, TERMINAL_CERT)
        val productionSignCert = readFile(client, PROD_SIGN_CERT)
        val temporaryCert = readFile(client, TEMP_CERT)
        // The soft reset's serial number is sent as suggestedIKSN; a null reset result or serial
        // number fails with context 134.
        val serialNumber = client.resetDevice(interfaceType, ResetDeviceType.Soft_Reset)?.serialNumber ?: throw unexpected(134)
        // Settings are looked up by the terminal address; missing settings, a null type or an
        // empty type all fall back to Constants.POS_DEVICE.
        val terminalType = terminalSettingsDao.getSettings(device.address)?.terminalType?.takeIf { it.isNotEmpty() }
            ?: Constants.POS_DEVICE

        emitter.onNext(InjectKeyResult.InjectingKeys)
        val request = HipsInjectKeysRequestBody(
            terminal_type = terminalType,
            productionSignCert = productionSignCert,
            terminalCert = terminalCert,
            temporaryCert = temporaryCert,
            suggestedIKSN = serialNumber,
            test = false
        )
        val response = when (val answer = hipsLoyaltyDataSource.requestKeys(request, device.address.toPath())) {
            is HipsApiResponse.Success -> answer.result
            is HipsApiResponse.Failure -> throw HipsException(
                HipsDeclineErrorCode.API_CONNECTION_ERROR,
                resources.getString(R.string.hips_core_decline_error_api_connection_error),
                135,
                answer.error
            )
        }

        emitter.onNext(InjectKeyResult.DownloadingFiles)
        // Null updates mean no files are written, yet the import below still runs. Files are
        // written in the order given, and the first one whose content cannot be obtained or
        // written stops the loop, leaving earlier files on the terminal.
        response.updates.orEmpty().forEach { update ->
            val bytes = fileContent(update) ?: throw unexpected(136)
            if (!MiuraFilesUtil.putDeviceFile(client, bytes, interfaceType, update.name)) throw unexpected(137)
        }
        // The key files are in place: the terminal imports (loads) them into its encryption.
        if (client.p2peImport(interfaceType).isError) throw unexpected(138)
        logger.log(logTag, "keys injected into $deviceDir")
    }

    /**
     * Non-empty base64 content wins and is decoded locally; otherwise the file is downloaded from
     * resource_uri. Null is returned when there is neither, or when the download fails or has no
     * body, and the caller turns that into an error.
     */
    private fun fileContent(update: Updates): ByteArray? {
        update.content_base64?.takeIf { it.isNotEmpty() }?.let { return MiuraFilesUtil.decodeFileContent(it) }
        val url = update.resource_uri ?: return null
        val download = hipsLoyaltyDataSource.downloadParamUpdates(url)
        return if (download.isSuccessful) download.body()?.bytes() else null
    }

    /**
     * Certificate bytes are decoded as UTF-8 text for the request body; a result with no bytes
     * fails with context 139.
     */
    private fun readFile(client: MpiClient, name: String): String {
        val file = MiuraFilesUtil.getTerminalFileResult(name, client, interfaceType)
        return file.fileBytes?.toString(Charsets.UTF_8) ?: throw unexpected(139)
    }

    /**
     * Each call site passes its own context number, so the failure point can be told apart while
     * the code and message stay the same.
     */
    private fun unexpected(context: Int, cause: Throwable? = null) = HipsException(
        HipsDeclineErrorCode.UNEXPECTED_ERROR,
        resources.getString(R.string.hips_core_decline_error_unexpected_error),
        context,
        cause
    )

    companion object {
        private const val CONNECTION_TIMEOUT = 10000L
        private const val DISCONNECTION_TIMEOUT = 5000L
        private const val TERMINAL_CERT = "terminal.crt"
        private const val PROD_SIGN_CERT = "prod-sign.crt"
        private const val TEMP_CERT = "temp-keyload.crt"
    }
}
