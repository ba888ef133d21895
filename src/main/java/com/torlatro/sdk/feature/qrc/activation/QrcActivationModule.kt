/*
 * Runs organization activation for QR code payments as cold flows of ActivationState. Each
 * collected flow issues its own QrcService requests, and call turns those requests from callback
 * style into suspending results. checkActivation asks once for the backend state. activate sends
 * the device's last known coordinates, then polls with the returned ack every two seconds until a
 * final answer. toggleEnabled touches only ActivationStorage. The organization is read through
 * userInfo at each use, and the per-organization switch in ActivationStorage is what every
 * Activated state here is built from.
 */
package com.torlatro.sdk.feature.qrc.activation

import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcActivateOrganizationResult
import com.torlatro.sdk.feature.qrc.network.QrcActivationStateResult
import com.torlatro.sdk.feature.qrc.network.QrcCheckActivationResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.create
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient

/**
 * Activation of the merchant's organization for QR code payments, and the merchant's own switch
 * that turns them on or off once activated.
 */
class QrcActivationModule(
    private val scheme: QrcPaymentType,
    private val userInfo: UserInfo?,
    private val storage: ActivationStorage,
    httpClient: OkHttpClient,
    private val locationInfo: LocationInfo,
) {
    /**
     * Each state carries a fixed name for toString, and the two states with payloads put the
     * payload in the name, so Activated(true) prints as "Activated(true)".
     */
    sealed class ActivationState(private val name: String) {
        object Unknown : ActivationState("Unknown")
        object FeatureNotEnabled : ActivationState("FeatureNotEnabled")
        object NotActivated : ActivationState("NotActivated")
        object Activating : ActivationState("Activating")
        class Activated(val enabled: Boolean) : ActivationState("Activated($enabled)")
        class ActivationFailed(val reason: QrcActivationFailureReason) : ActivationState("ActivationFailed($reason)")

        override fun toString(): String = name
    }

    /**
     * Built once for the given scheme; every request of this module goes through it and the shared
     * httpClient.
     */
    private val service = QrcService.create(scheme, httpClient)

    /**
     * Read through userInfo at each access rather than captured at construction. It is null when
     * userInfo or its organization UUID is null, and every public method treats that as not signed
     * in.
     */
    private val organization: String?
        get() = userInfo?.organizationUUID

    /**
     * Asks the backend whether the organization is activated; without a signed-in organization the
     * state stays Unknown.
     */
    fun checkActivation(): Flow<ActivationState> = flow {
        // Emitted before the organization check, so a collector gets a first state even when the
        // next one is notAuthenticated and the flow ends there.
        emit(initial())
        val organization = organization ?: return@flow emit(notAuthenticated())
        emit(
            when (val result = call<QrcActivationStateResult> { service.getActivationState(organization, it) }) {
                is Success -> when (result.value) {
                    // Only the activation itself comes from the backend; the enabled switch is
                    // read from local storage for this organization.
                    QrcActivationStateResult.Activated -> activated(storage.isEnabled(organization))
                    QrcActivationStateResult.NotActivated -> notActivated()
                    // An unrecognized answer counts as a backend error, while a failed request
                    // counts as a network error.
                    QrcActivationStateResult.UnknownCode -> activationFailed(QrcActivationFailureReason.BackendError)
                }
                is Failure -> activationFailed(QrcActivationFailureReason.NetworkError)
            }
        )
    }

    /**
     * Starts the activation at the device's last known location, then polls the address the
     * backend answers with until the activation ends.
     */
    fun activate(): Flow<ActivationState> = flow {
        val organization = organization ?: return@flow emit(notAuthenticated())
        val location = locationInfo.lastKnown
        val latitude = location?.latitude
        val longitude = location?.longitude
        // The location check runs before Activating is emitted, so a missing location ends the
        // flow with a single failure state and sends no request.
        if (latitude == null || longitude == null) return@flow emit(activationFailed(QrcActivationFailureReason.LocationFetchFailed))
        emit(activating())
        val coordinates = QrcCoordinates(latitude = latitude, longitude = longitude)
        // ack is what each poll below sends back to ask about this activation.
        val ack = when (val result = call<QrcActivateOrganizationResult> { service.activateOrganization(coordinates, it) }) {
            is Failure -> return@flow emit(activationFailed(QrcActivationFailureReason.NetworkError))
            is Success -> when (val value = result.value) {
                is QrcActivateOrganizationResult.Activating -> value.ack
                QrcActivateOrganizationResult.FeatureNotEnabled -> return@flow emit(notEnabled())
                // Malformed input and seller data problems both surface as TechnicalError.
                QrcActivateOrganizationResult.InvalidInputFormat,
                QrcActivateOrganizationResult.SellerDataError,
                -> return@flow emit(activationFailed(QrcActivationFailureReason.TechnicalError))
                QrcActivateOrganizationResult.BackendError -> return@flow emit(activationFailed(QrcActivationFailureReason.BackendError))
            }
        }
        // Only the return branches end this loop, or the collector's cancellation during delay.
        // For example, a backend answering Retry three times and then Activated keeps the flow
        // open for about six seconds plus the time of four requests.
        while (true) {
            when (val result = call<QrcCheckActivationResult> { service.checkActivation(ack, it) }) {
                is Failure -> return@flow emit(activationFailed(QrcActivationFailureReason.NetworkError))
                is Success -> when (result.value) {
                    // Stores the switch as on for this organization before reporting, so a fresh
                    // activation starts enabled.
                    QrcCheckActivationResult.Activated -> return@flow emit(activated(storage.setEnabled(organization, true)))
                    QrcCheckActivationResult.FeatureNotEnabled -> return@flow emit(notEnabled())
                    QrcCheckActivationResult.SellerDataError -> return@flow emit(activationFailed(QrcActivationFailureReason.TechnicalError))
                    QrcCheckActivationResult.BackendError -> return@flow emit(activationFailed(QrcActivationFailureReason.BackendError))
                    // Not there yet: ask again after a pause.
                    QrcCheckActivationResult.Retry,
                    QrcCheckActivationResult.NotFound,
                    -> delay(POLL_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Stores the merchant's choice for the signed-in organization.
     */
    fun toggleEnabled(enabled: Boolean): ActivationState =
        organization?.let { activated(storage.setEnabled(it, enabled)) } ?: notAuthenticated()

    /**
     * Hands request a callback that resumes this coroutine with the Result. The request must call
     * it exactly once, since a second resume throws IllegalStateException.
     */
    private suspend fun <T> call(request: ((Result<T, Throwable>) -> Unit) -> Unit): Result<T, Throwable> =
        suspendCancellableCoroutine { continuation -> request { continuation.resume(it) } }

    private companion object {
        /**
         * The pause between polls: 2000 ms, that is two seconds.
         */
        const val POLL_INTERVAL_MS = 2000L
    }
}
