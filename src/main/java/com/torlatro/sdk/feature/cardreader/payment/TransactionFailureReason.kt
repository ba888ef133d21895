/*
 * Every failure reason is a subclass of one sealed class, so a Kotlin when over a reason can be
 * exhaustive. A new subclass must be handled wherever such a when has no else branch. The text is
 * fixed when a reason is built, so a later change of locale does not alter it. BelowMinimum and
 * AboveMaximum are the only reasons without a Translations form; they carry a limit and its
 * Currency instead.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Currency

/**
 * Why a transaction failed. Each reason carries the title and description shown to the merchant;
 * the constructor taking [Translations] looks both up in the device locale. The backend reasons
 * also carry the backend's error code and the payment's uid.
 */
sealed class TransactionFailureReason(val title: String, val description: String) {

    /**
     * The Translations form uses the title that every such form in this class shares, plus the
     * invalid-arguments description; the primary form takes text the caller already has.
     */
    class InvalidArguments(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_invalid_arguments)
        )
    }

    /**
     * ReaderTransactionValidator uses this when the validation request fails in transport, unless
     * the transaction is canceled, in which case it uses CanceledByReader.
     */
    class NetworkError(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_network_error)
        )
    }

    /**
     * Pairs the common failed title with the reader-disconnected description, so only the
     * description tells it apart on screen.
     */
    class ReaderDisconnected(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_reader_disconnected)
        )
    }

    /**
     * Pairs the common failed title with the auth-required description.
     */
    class AuthRequired(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_auth_required)
        )
    }

    /**
     * Uses the cant-fetch-descriptors description under the common failed title.
     */
    class CantFetchDescriptors(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_cant_fetch_descriptors)
        )
    }

    /**
     * Gratuity-timeout description under the common failed title; it is a separate class from
     * InstallmentsTimeout, so a when can tell the two apart.
     */
    class GratuityTimeout(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_gratuity_timeout)
        )
    }

    /**
     * Installments-timeout description under the common failed title.
     */
    class InstallmentsTimeout(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_installments_timeout)
        )
    }

    /**
     * Separate from CanceledByReader; only its description resource differs from that one's.
     */
    class GratuityCanceledByReader(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_gratuity_canceled_by_reader)
        )
    }

    /**
     * PIN-entrance-canceled description under the common failed title.
     */
    class PinEntranceCanceled(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_pin_entrance_canceled)
        )
    }

    /**
     * A distinct class from CanceledByReader and CanceledByBackend, so handlers can tell the three
     * cancels apart.
     */
    class CanceledByUser(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_canceled_by_user)
        )
    }

    /**
     * ReaderTransactionValidator puts this in place of any local failure reason, such as a
     * NetworkError, once the transaction is marked canceled.
     */
    class CanceledByReader(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_canceled_by_reader)
        )
    }

    /**
     * Signature-canceled description under the common failed title.
     */
    class SignatureCanceled(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_signature_canceled)
        )
    }

    /**
     * Signature-timeout description under the common failed title.
     */
    class SignatureTimeout(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_signature_timeout)
        )
    }

    /**
     * Empty-card-event description under the common failed title.
     */
    class EmptyCardEvent(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_empty_card_event)
        )
    }

    /**
     * No-init-transaction-command description under the common failed title.
     */
    class NoInitTransactionCommand(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_no_init_transaction_command)
        )
    }

    /**
     * No-capture-gratuity-command description; NoInitGratuityV3Command below uses its own
     * resource.
     */
    class NoCaptureGratuityCommand(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_no_capture_gratuity_command)
        )
    }

    class NoInitGratuityV3Command(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_no_init_gratuity_v3_command)
        )
    }

    /**
     * Gratuity-error description under the common failed title.
     */
    class GratuityError(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_gratuity_error)
        )
    }

    /**
     * Initialization-failed description under the common failed title.
     */
    class InitializationFailed(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_initialization_failed)
        )
    }

    /**
     * ReaderTransactionValidator uses this when the backend answers with a non-success status or
     * with a body that is missing or empty.
     */
    class EmptyResponse(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_empty_response)
        )
    }

    /**
     * Empty-context description under the common failed title.
     */
    class EmptyContext(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_empty_context)
        )
    }

    /**
     * ReaderTransactionValidator uses this when the parsed answer has no payload.
     */
    class EmptyPayload(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_empty_payload)
        )
    }

    /**
     * ReaderTransactionValidator uses this when reading or parsing the backend answer throws an
     * IOException.
     */
    class UnsupportedConversation(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_unsupported_conversation)
        )
    }

    /**
     * Require-bank-verification description under the common failed title.
     */
    class RequireBankVerification(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_require_bank_verification)
        )
    }

    /**
     * Empty-configuration description under the common failed title.
     */
    class EmptyConfiguration(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_empty_configuration)
        )
    }

    /**
     * Empty-minimum-amount description; unlike BelowMinimum, it carries no amount.
     */
    class EmptyMinimumAmount(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_empty_minimum_amount)
        )
    }

    /**
     * Payment-method-not-supported description under the common failed title.
     */
    class PaymentMethodNotSupported(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_payment_method_not_supported)
        )
    }

    /**
     * Currency-not-supported description under the common failed title.
     */
    class CurrencyNotSupported(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_currency_not_supported)
        )
    }

    /**
     * Invalid-swipe-data description under the common failed title.
     */
    class InvalidSwipeData(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_invalid_swipe_data)
        )
    }

    /**
     * Outdated-software description under the common failed title.
     */
    class OutdatedSoftware(title: String, description: String) : TransactionFailureReason(title, description) {
        constructor(translations: Translations) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_outdated_software)
        )
    }

    /**
     * For a transaction not marked canceled, ReaderTransactionValidator builds this through the
     * primary constructor with the backend's translated title and description, the result code and
     * the declined payload's transaction id.
     */
    class BackendError(
        title: String,
        description: String,
        errorCode: String?,
        errorUid: String?
    ) : TransactionFailureReason(title, description) {
        /**
         * For example, a decline whose result is TRANSACTION_TIMEOUT gives the error
         * TRANSACTION_TIMEOUT; both fields may be null.
         */
        val error: String? = errorCode
        val transactionId: String? = errorUid

        /**
         * This form uses the fixed backend-error description and always leaves transactionId null.
         */
        constructor(translations: Translations, error: String?) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_backend_error),
            error,
            null
        )
    }

    /**
     * ReaderTransactionValidator chooses this instead of BackendError when a declined transaction
     * is marked canceled; it has the same fields.
     */
    class CanceledByBackend(
        title: String,
        description: String,
        errorCode: String?,
        errorUid: String?
    ) : TransactionFailureReason(title, description) {
        val error: String? = errorCode
        val transactionId: String? = errorUid

        /**
         * Like the matching BackendError form, this sets transactionId to null and uses the
         * canceled-by-backend description.
         */
        constructor(translations: Translations, error: String?) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_title),
            translations.translate(Translations.LocaleSource.Device, R.string.transaction_failed_canceled_by_backend),
            error,
            null
        )
    }

    /**
     * Has no Translations constructor, so the caller supplies the text together with the minimum
     * and its Currency.
     */
    class BelowMinimum(title: String, description: String, val minimum: Long, val currency: Currency) :
        TransactionFailureReason(title, description)

    /**
     * Same shape as BelowMinimum, with the maximum in place of the minimum.
     */
    class AboveMaximum(title: String, description: String, val maximum: Long, val currency: Currency) :
        TransactionFailureReason(title, description)

    /**
     * Prints only the subclass name, such as NetworkError, and leaves the title, description and
     * codes out of the string.
     */
    override fun toString(): String = javaClass.simpleName
}
