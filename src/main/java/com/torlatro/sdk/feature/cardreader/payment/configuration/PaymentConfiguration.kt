package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency

/**
 * Immutable snapshot of payment settings: each tipping method below returns either this same
 * instance, when nothing would change, or a new PaymentConfiguration that shares every field
 * except the rebuilt gratuity list. The list is positional and may hold null entries.
 */
@Suppress("TooManyFunctions")
class PaymentConfiguration(
    val currency: Currency,
    internal val configs: List<PaymentMethodConfiguration>,
    internal val accountTypeSelectionEnabled: Boolean,
    internal val installmentConfig: Installments?,
    val gratuityConfigs: List<Gratuity?>,
) {

    /**
     * Writes fields in a fixed order: currency code, config count, each config, account-type flag,
     * an installments presence flag with its body, then the gratuity count and records. The
     * companion deserialize reads them back in exactly this order, so any change must be made on
     * both sides.
     */
    fun serialize(out: DataOutputStream) = out.run {
        writeUTF(currency.currencyCode)

        writeInt(configs.size)
        configs.forEach { it.serialize(this) }

        writeBoolean(accountTypeSelectionEnabled)

        installmentConfig?.let {
            writeBoolean(true)
            it.serialize(this)
        } ?: writeBoolean(false)

        // Only non-null gratuities are counted and written, so the reader's count matches the
        // records present. For example, [g1, null, g2] writes 2 followed by two records, and after
        // a round trip the null entry is gone.
        writeInt(gratuityConfigs.count { it != null })
        gratuityConfigs.forEach { it?.serialize(out) }
    }

    /**
     * Looks up the first entry for readerModel and returns this when there is none or it is
     * already disabled. Otherwise it disables every entry for that model. When the model is
     * DatecsV2, it also disables every DatecsV1 entry. The early return checks only the requested
     * model's entry, so DatecsV1 entries change only when the DatecsV2 entry itself changes.
     */
    internal fun disableTipping(readerModel: ReaderModel): PaymentConfiguration {
        val currentConfig = gratuityConfigs.find { it?.readerModel == readerModel } ?: return this

        if (!currentConfig.isEnabled) return this

        val updatedGratuity = gratuityConfigs.map {
            when {
                it?.readerModel == readerModel -> it.copy(isEnabled = false)
                // The pairing works in one direction only. Calling with DatecsV2 on [V1 enabled,
                // V2 enabled] disables both entries. Calling with DatecsV1 leaves any V2 entry as
                // it is.
                it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2 ->
                    it.copy(isEnabled = false)

                else -> it
            }
        }

        return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
    }

    /**
     * Mirrors disableTipping. It returns this when the model has no entry or the entry is already
     * enabled, and otherwise enables the model's entries, plus DatecsV1 entries when the model is
     * DatecsV2.
     */
    internal fun enableTipping(readerModel: ReaderModel): PaymentConfiguration {
        val currentConfig = gratuityConfigs.find { it?.readerModel == readerModel } ?: return this

        if (currentConfig.isEnabled) return this

        val updatedGratuity = gratuityConfigs.map {
            when {
                it?.readerModel == readerModel -> it.copy(isEnabled = true)
                it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2 ->
                    it.copy(isEnabled = true)

                else -> it
            }
        }

        return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
    }

    /**
     * Refund tipping is not per reader: when any non-null entry has it on, every non-null entry is
     * switched off. Null entries stay null.
     */
    internal fun disableRefundTipping(): PaymentConfiguration {
        if (gratuityConfigs.any { it?.isRefundEnabled == true }) {
            val updatedGratuity = gratuityConfigs.map { it?.copy(isRefundEnabled = false) }
            return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
        }
        return this
    }

    internal fun enableRefundTipping(): PaymentConfiguration {
        // A null entry also passes this test, because null != true. So a list that holds a null
        // always yields a new instance, even when every real entry is already enabled.
        if (gratuityConfigs.any { it?.isRefundEnabled != true }) {
            val updatedGratuity = gratuityConfigs.map { it?.copy(isRefundEnabled = true) }
            return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
        }
        return this
    }

    /**
     * A null style is allowed and clears the API style. The no-change test and the
     * DatecsV2-to-DatecsV1 propagation follow the same rules as enableTipping.
     */
    internal fun selectApiTippingStyle(readerModel: ReaderModel, style: GratuityRequestType?): PaymentConfiguration {
        val currentConfig = gratuityConfigs.find { it?.readerModel == readerModel } ?: return this

        if (currentConfig.apiStyle == style) return this

        val updatedGratuity = gratuityConfigs.map {
            when {
                it?.readerModel == readerModel -> it.copy(apiStyle = style)
                it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2 ->
                    it.copy(apiStyle = style)

                else -> it
            }
        }

        return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
    }

    /**
     * Same lookup, no-change check and DatecsV1 propagation as selectApiTippingStyle, but applied
     * to the non-null settings style.
     */
    internal fun selectSettingsTippingStyle(readerModel: ReaderModel, style: GratuityRequestType): PaymentConfiguration {
        val currentConfig = gratuityConfigs.find { it?.readerModel == readerModel } ?: return this

        if (currentConfig.settingStyle == style) return this

        val updatedGratuity = gratuityConfigs.map {
            when {
                it?.readerModel == readerModel -> it.copy(settingStyle = style)
                it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2 ->
                    it.copy(settingStyle = style)

                else -> it
            }
        }

        return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
    }

    internal fun updateTippingPresets(readerModel: ReaderModel, percentOptions: List<Int>): PaymentConfiguration {
        val currentConfig = gratuityConfigs.find { it?.readerModel == readerModel } ?: return this

        // Presets only apply when the current settings style is Percent; for Extra or Total this
        // returns unchanged.
        val currentPercent = currentConfig.settingStyle as? GratuityRequestType.Percent ?: return this

        if (currentPercent.options == percentOptions) return this

        val updatedGratuity = gratuityConfigs.map {
            when {
                // Both settingStyle and customPercentages take the new list, and the existing
                // minPAVersion is kept. For example, options [10, 15, 20] become [5, 10, 15].
                // Unlike the other tipping methods, DatecsV1 entries are not updated here.
                it?.readerModel == readerModel -> it.copy(
                    settingStyle = GratuityRequestType.Percent(percentOptions, currentPercent.minPAVersion),
                    customPercentages = percentOptions,
                )

                else -> it
            }
        }

        return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, updatedGratuity)
    }

    /**
     * Per-reader tipping state. Only isAvailable, readerModel, availableStyles, maxPercentage and
     * allowCents are written by serialize. The remaining fields are rebuilt on deserialize from
     * TippingSettingsStorage and UserInfo, and apiStyle comes back as its default null.
     */
    data class Gratuity(
        val readerModel: ReaderModel,
        val apiStyle: GratuityRequestType? = null,
        val settingStyle: GratuityRequestType,
        val customPercentages: List<Int>?,
        val availableStyles: List<GratuityRequestType>,
        val isAvailable: Boolean,
        val isEnabled: Boolean,
        val isRefundAvailable: Boolean,
        val isRefundEnabled: Boolean,
        val maxPercentage: Int,
        val allowCents: Boolean,
    ) {

        fun serialize(out: DataOutputStream) = out.run {
            writeBoolean(isAvailable)
            writeInt(readerModel.serialize())
            writeInt(availableStyles.size)
            availableStyles.forEach {
                // Each style is written as a type tag followed by its fields. Percent also writes
                // its option count and options before minPAVersion, which is the order deserialize
                // reads them in.
                when (it) {
                    is GratuityRequestType.Extra -> {
                        writeInt(TYPE_EXTRA)
                        writeUTF(it.minPAVersion)
                    }

                    is GratuityRequestType.Total -> {
                        writeInt(TYPE_TOTAL)
                        writeUTF(it.minPAVersion)
                    }

                    is GratuityRequestType.Percent -> {
                        writeInt(TYPE_PERCENT)
                        writeInt(it.options.size)
                        it.options.forEach { writeInt(it) }
                        writeUTF(it.minPAVersion)
                    }
                }
            }

            writeInt(maxPercentage)
            writeBoolean(allowCents)
        }

        companion object {

            /**
             * These tags are used both in the stream and as the style codes that
             * toGratuityRequestType converts.
             */
            const val TYPE_EXTRA = 1
            const val TYPE_TOTAL = 2
            const val TYPE_PERCENT = 3

            /**
             * Reads the serialized fields in write order, then fills in the user-specific values
             * from storage, keyed by readerModel and user.userUUID.
             */
            fun deserialize(
                inp: DataInputStream,
                user: UserInfo,
                tippingSettingsStorage: TippingSettingsStorage,
            ): Gratuity = inp.run {
                val isAvailable = readBoolean()
                val readerModelId = readInt()
                val readerModel =
                    ReaderModel.deserialize(readerModelId) ?: throw IOException("Unknown reader model $readerModelId")

                val gratuityStyles = (0 until readInt()).map {
                    when (val gratuityRequestType = inp.readInt()) {
                        TYPE_EXTRA -> GratuityRequestType.Extra(inp.readUTF())
                        TYPE_TOTAL -> GratuityRequestType.Total(inp.readUTF())
                        // Kotlin evaluates arguments left to right, so the option count and the
                        // options are read before minPAVersion, matching the write order.
                        TYPE_PERCENT -> GratuityRequestType.Percent((0 until readInt()).map { inp.readInt() }, inp.readUTF())
                        else -> throw IOException("Unknown gratuityRequestType $gratuityRequestType")
                    }
                }

                val maxPercentage = readInt()
                val allowCents = inp.readBoolean()

                val tippingPercentages = tippingSettingsStorage.getTippingPercentages(readerModel, user.userUUID, null)
                // The stored style code is resolved against the available styles just read. If the
                // stored style has no matching entry among them, this throws IOException.
                val settingsType = tippingSettingsStorage.getTippingStyle(readerModel, user.userUUID).toGratuityRequestType(
                    tippingPercentages = tippingPercentages,
                    availableStyles = gratuityStyles,
                )
                val customPercentages = tippingSettingsStorage.getCustomPercentages(readerModel, user.userUUID)
                val isEnabled = tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID)
                // Refund tipping availability comes from an exact match on this beta feature name,
                // not from the stream.
                val isRefundAvailable = user.betaFeatures.any { it == "isRefundTippingEnabled" }
                val isRefundEnabled = tippingSettingsStorage.isRefundTippingEnabled(user.userUUID)
                // apiStyle is not passed, so a freshly deserialized Gratuity always has a null API
                // style.
                Gratuity(
                    readerModel = readerModel,
                    settingStyle = settingsType,
                    customPercentages = customPercentages,
                    availableStyles = gratuityStyles,
                    isAvailable = isAvailable,
                    isEnabled = isEnabled,
                    isRefundAvailable = isRefundAvailable,
                    isRefundEnabled = isRefundEnabled,
                    maxPercentage = maxPercentage,
                    allowCents = allowCents,
                )
            }

            /**
             * Maps a stored style code to a request type, taking minPAVersion from the first
             * available style of the same kind. For Percent, the options come from the stored
             * percentages rather than from the available style's own options.
             */
            private fun Int.toGratuityRequestType(
                tippingPercentages: List<Int>,
                availableStyles: List<GratuityRequestType>,
            ): GratuityRequestType = when (this) {
                TYPE_EXTRA -> GratuityRequestType.Extra(
                    minPAVersion = availableStyles.find { it is GratuityRequestType.Extra }?.minPAVersion
                        ?: throw IOException("Minimum PA version can't be null with, style: $this"),
                )

                TYPE_TOTAL -> GratuityRequestType.Total(
                    minPAVersion = availableStyles.find { it is GratuityRequestType.Total }?.minPAVersion
                        ?: throw IOException("Minimum PA version can't be null with, style: $this"),
                )

                TYPE_PERCENT -> GratuityRequestType.Percent(
                    options = tippingPercentages,
                    minPAVersion = availableStyles.find { it is GratuityRequestType.Percent }?.minPAVersion
                        ?: throw IOException("Minimum PA version can't be null with, style: $this"),
                )

                else -> throw IOException("Unknown gratuity type $this")
            }
        }
    }

    /**
     * Installment settings: a minimum as Long and the allowed option values.
     */
    class Installments(
        val minimum: Long,
        val options: IntArray,
    ) {

        /**
         * The format is the minimum, then the option count, then each option. deserialize reads
         * the same sequence.
         */
        fun serialize(out: DataOutputStream) = out.run {
            writeLong(minimum)
            writeInt(options.size)
            options.forEach { writeInt(it) }
        }

        companion object {

            fun deserialize(inp: DataInputStream): Installments = inp.run {
                // readLong runs before IntArray's size readInt, and the initializer then reads
                // exactly that many ints in index order.
                Installments(readLong(), IntArray(readInt()) { readInt() })
            }
        }
    }

    companion object {

        /**
         * Reads fields in the order serialize writes them. The user and storage are passed only to
         * the gratuity reader.
         */
        fun deserialize(
            inp: DataInputStream,
            user: UserInfo,
            tippingSettingsStorage: TippingSettingsStorage,
        ): PaymentConfiguration {
            val currencyCode = inp.readUTF()
            // An unknown currency code is logged with a health-monitor exception, then rethrown as
            // IOException, the same type this code uses for its other format errors.
            val currency = try {
                Currency.getInstance(currencyCode)
            } catch (e: IllegalArgumentException) {
                val message = "Failed to parse currency $currencyCode"
                Log.paymentConfiguration.e(message, HealthMonitorException("payment-config-deserialize", message, e))
                throw IOException(e)
            }

            val configs = (0 until inp.readInt()).map { PaymentMethodConfiguration.deserialize(inp) }.toList()
            val accountTypeSelectionEnabled = inp.readBoolean()
            // A presence flag precedes the installments body; false means no installment config
            // was written.
            val installmentConfig = if (inp.readBoolean()) Installments.deserialize(inp) else null
            // The count here covers only non-null gratuities, so the rebuilt list never contains
            // nulls.
            val gratuities = (0 until inp.readInt()).map { Gratuity.deserialize(inp, user, tippingSettingsStorage) }.toList()
            return PaymentConfiguration(currency, configs, accountTypeSelectionEnabled, installmentConfig, gratuities)
        }
    }
}
