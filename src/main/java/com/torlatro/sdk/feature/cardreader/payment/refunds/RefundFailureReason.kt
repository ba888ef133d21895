/*
 * Models the reasons a card-reader refund can fail as a closed set of eleven types, each holding
 * one ready-to-show description string. A reason is built either from raw text, from a string
 * resource id translated with the device locale, or from only a `Translations`, which picks that
 * type's default resource. The text is fixed at construction, so a reason already built keeps its
 * wording after a locale change. Instances are written to and rebuilt from a `Parcel` through the
 * contract that `FailureReason` brings in. Only the description travels, and the reader's choice
 * of creator restores the type.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason

/**
 * Being sealed, a `when` over a `RefundFailureReason` can be exhaustive over the eleven nested
 * types. Adding a type means adding it to such branches, and giving it its own creator and its own
 * `toString`.
 */
sealed class RefundFailureReason : FailureReason {

    /**
     * The final, already-translated text for this reason. It is the only state a subclass holds
     * and the only value written to a parcel.
     */
    abstract val description: String

    /**
     * Constructor chain, with `NotAuthorized(translations)` as an example: the one-argument form
     * passes `R.string.refunds_failure_not_authorized` on. The `Int` form translates it with
     * `LocaleSource.Device`, and the resulting string reaches the primary constructor.
     */
    class NotAuthorized(override val description: String) : RefundFailureReason() {
        /**
         * Lets a caller pick any string resource instead of the default. The id is resolved once,
         * here, and only the resulting text is kept.
         */
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        /**
         * Default message for this reason, used when the caller supplies no text of its own.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_not_authorized, translations)

        /**
         * Returns the type name alone, so two instances with different descriptions print the
         * same. Use `description` when the text itself is needed.
         */
        override fun toString(): String = "NotAuthorized"

        /**
         * Writes no type tag and ignores `flags`. A reader must already know the concrete type and
         * must use that type's `CREATOR` to read the string back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        /**
         * Zero means the parcel holds no special objects such as file descriptors, which fits a
         * payload that is just one string.
         */
        override fun describeContents(): Int = 0

        /**
         * A companion object named `CREATOR` compiles to a static `CREATOR` field on the class,
         * which is where the Android parcel machinery looks for a creator.
         */
        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            // Yields null when there is no parcel or no description in it
            override fun createFromParcel(source: Parcel?): NotAuthorized? {
                // Reads exactly the one string that `writeToParcel` wrote, in the same position. A
                // null `source` or a null string ends the read with a null result instead of an
                // instance.
                val description = source?.readString() ?: return null
                return NotAuthorized(description)
            }

            /**
             * Gives an array of `size` null slots, for example three nulls for `size` 3, which the
             * caller then fills.
             */
            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
        }
    }

    /**
     * Follows the same construction and parcel pattern as `NotAuthorized`, with
     * `refunds_failure_not_found` as its default text.
     */
    class NotFound(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_not_found, translations)

        override fun toString(): String = "NotFound"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(source: Parcel?): NotFound? {
                val description = source?.readString() ?: return null
                return NotFound(description)
            }

            override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)
        }
    }

    /**
     * Its default text is `refunds_failure_generic`, the same resource that `Failed` uses. The two
     * cannot be told apart by description alone, only by type.
     */
    class NotRefundable(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_generic, translations)

        override fun toString(): String = "NotRefundable"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotRefundable> {
            override fun createFromParcel(source: Parcel?): NotRefundable? {
                // Nothing beyond the description is parceled, so the rebuilt instance is equal in
                // content to the one that was written.
                val description = source?.readString() ?: return null
                return NotRefundable(description)
            }

            override fun newArray(size: Int): Array<NotRefundable?> = arrayOfNulls(size)
        }
    }

    /**
     * Shares the generic default message with `NotRefundable`. Its `toString` of "Failed" is what
     * separates the two in logs.
     */
    class Failed(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_generic, translations)

        override fun toString(): String = "Failed"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(source: Parcel?): Failed? {
                val description = source?.readString() ?: return null
                return Failed(description)
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /**
     * Default text comes from `refunds_failure_partial_not_supported`. The parcel and construction
     * rules match the types above.
     */
    class PartialRefundNotSupported(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_partial_not_supported, translations)

        override fun toString(): String = "PartialRefundNotSupported"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<PartialRefundNotSupported> {
            override fun createFromParcel(source: Parcel?): PartialRefundNotSupported? {
                val description = source?.readString() ?: return null
                return PartialRefundNotSupported(description)
            }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> = arrayOfNulls(size)
        }
    }

    /**
     * Defaults to `refunds_failure_already_refunded`. Otherwise it has the same shape as the other
     * reasons.
     */
    class AlreadyRefunded(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_already_refunded, translations)

        override fun toString(): String = "AlreadyRefunded"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<AlreadyRefunded> {
            override fun createFromParcel(source: Parcel?): AlreadyRefunded? {
                val description = source?.readString() ?: return null
                return AlreadyRefunded(description)
            }

            override fun newArray(size: Int): Array<AlreadyRefunded?> = arrayOfNulls(size)
        }
    }

    /**
     * Defaults to `refunds_failure_amount_too_high`. The amount itself is not stored, only the
     * message text.
     */
    class AmountTooHigh(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_amount_too_high, translations)

        override fun toString(): String = "AmountTooHigh"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(source: Parcel?): AmountTooHigh? {
                val description = source?.readString() ?: return null
                return AmountTooHigh(description)
            }

            override fun newArray(size: Int): Array<AmountTooHigh?> = arrayOfNulls(size)
        }
    }

    /**
     * Defaults to `refunds_failure_insufficient_funds`. It parcels just the description, like its
     * siblings.
     */
    class InsufficientFunds(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_insufficient_funds, translations)

        override fun toString(): String = "InsufficientFunds"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(source: Parcel?): InsufficientFunds? {
                val description = source?.readString() ?: return null
                return InsufficientFunds(description)
            }

            override fun newArray(size: Int): Array<InsufficientFunds?> = arrayOfNulls(size)
        }
    }

    /**
     * Defaults to `refunds_failure_expired`, while its `toString` reports the longer name
     * "RefundExpired".
     */
    class RefundExpired(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_expired, translations)

        override fun toString(): String = "RefundExpired"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(source: Parcel?): RefundExpired? {
                val description = source?.readString() ?: return null
                return RefundExpired(description)
            }

            override fun newArray(size: Int): Array<RefundExpired?> = arrayOfNulls(size)
        }
    }

    /**
     * The default text comes from `technical_error_abort_title`, a key outside the
     * `refunds_failure_` group, so changing that string also changes its other users.
     */
    class TechnicalError(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.technical_error_abort_title, translations)

        override fun toString(): String = "TechnicalError"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(source: Parcel?): TechnicalError? {
                val description = source?.readString() ?: return null
                return TechnicalError(description)
            }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
        }
    }

    /**
     * Defaults to `no_internet_connection_error`, which is also outside the refund-specific
     * strings.
     */
    class NetworkError(override val description: String) : RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.no_internet_connection_error, translations)

        override fun toString(): String = "NetworkError"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(source: Parcel?): NetworkError? {
                // Mirrors the single `writeString` in `writeToParcel` above. Writing more fields
                // there would require reading them here in the same order.
                val description = source?.readString() ?: return null
                return NetworkError(description)
            }

            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
        }
    }
}
