/*
 * Holds payment settings and reads and writes them as a fixed binary sequence over Data streams:
 * currency code, method configs, account-type flag, then optional installment and gratuity blocks,
 * each preceded by a presence boolean. Reading and writing must keep exactly the same field order,
 * because nothing in the stream marks where one field ends and the next begins. Gratuity is only
 * partly stored: its available styles and limits come from the stream, while the selected style
 * and the availability and enabled flags are rebuilt on read from the user record and
 * TippingSettingsStorage. The internal update methods do not mutate; each returns this when
 * nothing would change, or a copy with one gratuity field replaced.
 */
package com.zalsavel.payments.android.payment.configuration

import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.tipping.core.GratuityRequestType
import com.zalsavel.payments.android.core.HealthMonitorException
import com.zalsavel.payments.android.payment.PaymentMethodConfiguration
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency

internal class PaymentConfiguration(
    val currency: Currency,
    internal val configs: List<PaymentMethodConfiguration>,
    internal val accountTypeSelectionEnabled: Boolean,
    internal val installmentConfig: Installments?,
    val gratuityConfiguration: Gratuity?
) {
    /**
     * Only availableStyles, minimumVersion, maxPercentage and allowCents go through serialize. The
     * remaining fields are derived from the user and storage during deserialize.
     */
    class Gratuity(
        val style: GratuityRequestType,
        val availableStyles: List<GratuityRequestType>,
        val isAvailable: Boolean,
        val isEnabled: Boolean,
        val isRefundAvailable: Boolean,
        val isRefundEnabled: Boolean,
        internal val minimumVersion: String,
        val maxPercentage: Int,
        val allowCents: Boolean
    ) {
        companion object {
            /**
             * These are the integer codes used for styles in the stream. Changing a value makes
             * previously written data decode as a different style or fail to decode.
             */
            const val TYPE_EXTRA = 1
            const val TYPE_TOTAL = 2
            const val TYPE_PERCENT = 3

            /**
             * Maps a stream or storage code to a style. Percent is filled with the user's stored
             * percentages rather than anything in the stream. Any other code throws IOException,
             * so a bad value surfaces as a read failure.
             */
            private fun toGratuityRequestType(
                thisType: Int,
                user: UserInfo,
                tippingSettingsStorage: TippingSettingsStorage
            ): GratuityRequestType {
                return when (thisType) {
                    TYPE_EXTRA -> GratuityRequestType.Extra
                    TYPE_TOTAL -> GratuityRequestType.Total
                    TYPE_PERCENT -> GratuityRequestType.Percent(tippingSettingsStorage.getTippingPercentages(user.userUUID))
                    else -> throw IOException("Unknown gratuity type $thisType")
                }
            }

            fun deserialize(
                inp: DataInputStream,
                user: UserInfo,
                tippingSettingsStorage: TippingSettingsStorage
            ): Gratuity {
                // This is the number of style codes that follow. For example, 2 followed by codes
                // 1 and 3 yields [Extra, Percent(stored percentages)]. A zero or negative count
                // yields an empty list.
                val availableSize = inp.readInt()
                val availableStyles = mutableListOf<GratuityRequestType>().also {
                    for (i in 0 until availableSize) {
                        val thisType = inp.readInt()
                        it.add(
                            toGratuityRequestType(
                                thisType,
                                user,
                                tippingSettingsStorage
                            )
                        )
                    }
                }
                // These three fields are read in the same order serialize writes them after the
                // style codes.
                val minimumVersion = inp.readUTF()
                val maxPercentage = inp.readInt()
                val allowCents = inp.readBoolean()

                // The selected style comes from per-user storage, not the stream. An unrecognized
                // stored code throws IOException just like a bad stream code.
                val style = toGratuityRequestType(
                    tippingSettingsStorage.getTippingStyle(user.userUUID),
                    user,
                    tippingSettingsStorage
                )

                // Availability flags are exact string matches against the user's feature and
                // beta-feature lists. The enabled flags come from per-user storage.
                val isAvailable = user.features.any { it == "GRATUITY" }

                val isEnabled = tippingSettingsStorage.isTippingEnabled(user.userUUID)

                val isRefundAvailable = user.betaFeatures.any { it == "isRefundTippingEnabled" }

                val isRefundEnabled =
                    tippingSettingsStorage.isRefundTippingEnabled(user.userUUID)

                return Gratuity(
                    style,
                    availableStyles,
                    isAvailable,
                    isEnabled,
                    isRefundAvailable,
                    isRefundEnabled,
                    minimumVersion,
                    maxPercentage,
                    allowCents
                )
            }
        }


        /**
         * The when has no else branch, so adding a GratuityRequestType subtype requires a matching
         * code here. Percent writes only its code, so its percentage list is not persisted.
         */
        fun serialize(out: DataOutputStream) {
            out.writeInt(availableStyles.size)
            availableStyles.forEach {
                out.writeInt(
                    when (it) {
                        is GratuityRequestType.Extra -> TYPE_EXTRA
                        is GratuityRequestType.Total -> TYPE_TOTAL
                        is GratuityRequestType.Percent -> TYPE_PERCENT
                    }
                )
            }
            out.writeUTF(minimumVersion)
            out.writeInt(maxPercentage)
            out.writeBoolean(allowCents)
        }
    }

    /**
     * The minimum is written first, followed by the options as a length-prefixed int list.
     */
    class Installments(
        val minimum: Long,
        val options: IntArray
    ) {
        fun serialize(out: DataOutputStream) {
            out.writeLong(minimum)
            out.writeInt(options.size)
            options.forEach { out.writeInt(it) }
        }

        companion object {
            fun deserialize(inp: DataInputStream): Installments {
                val minimum = inp.readLong()
                val optionsSize = inp.readInt()
                // Each element initializer reads the next int, so options are consumed in array
                // order. A negative size makes IntArray throw.
                val options = IntArray(optionsSize) { inp.readInt() }
                return Installments(minimum, options)
            }
        }
    }

    fun serialize(out: DataOutputStream) {
        // Only the currency code is written, and deserialize rebuilds the Currency from it.
        out.writeUTF(currency.currencyCode)
        out.writeInt(configs.size)
        // The reader depends on this count to know how many configs to read back.
        configs.forEach { it.serialize(out) }
        out.writeBoolean(accountTypeSelectionEnabled)
        // A presence flag precedes each optional block so the reader knows whether the block
        // follows.
        if (installmentConfig != null) {
            out.writeBoolean(true)
            installmentConfig.serialize(out)
        } else {
            out.writeBoolean(false)
        }
        if (gratuityConfiguration != null) {
            out.writeBoolean(true)
            gratuityConfiguration.serialize(out)
        } else {
            out.writeBoolean(false)
        }
    }

    /**
     * Returns this when there is no gratuity or refund tipping is already on; otherwise it returns
     * a copy with only isRefundEnabled set to true. Because isRefundEnabled is not serialized, a
     * write/read round trip takes it from storage rather than from this copy.
     */
    internal fun enableRefundTipping(): PaymentConfiguration {
        val gratuityConfiguration = this.gratuityConfiguration
        return if (gratuityConfiguration == null || gratuityConfiguration.isRefundEnabled) {
            this
        } else {
            PaymentConfiguration(
                currency = currency,
                configs = configs,
                accountTypeSelectionEnabled = accountTypeSelectionEnabled,
                installmentConfig = installmentConfig,
                gratuityConfiguration = Gratuity(
                    style = gratuityConfiguration.style,
                    availableStyles = gratuityConfiguration.availableStyles,
                    isAvailable = gratuityConfiguration.isAvailable,
                    isEnabled = gratuityConfiguration.isEnabled,
                    isRefundAvailable = gratuityConfiguration.isRefundAvailable,
                    isRefundEnabled = true,
                    minimumVersion = gratuityConfiguration.minimumVersion,
                    maxPercentage = gratuityConfiguration.maxPercentage,
                    allowCents = gratuityConfiguration.allowCents
                )
            )
        }
    }

    /**
     * Mirrors enableRefundTipping: it returns this when gratuity is absent or refund tipping is
     * already off.
     */
    internal fun disableRefundTipping(): PaymentConfiguration {
        val gratuityConfiguration = this.gratuityConfiguration
        return if (gratuityConfiguration == null || !gratuityConfiguration.isRefundEnabled) {
            this
        } else {
            PaymentConfiguration(
                currency = currency,
                configs = configs,
                accountTypeSelectionEnabled = accountTypeSelectionEnabled,
                installmentConfig = installmentConfig,
                gratuityConfiguration = Gratuity(
                    style = gratuityConfiguration.style,
                    availableStyles = gratuityConfiguration.availableStyles,
                    isAvailable = gratuityConfiguration.isAvailable,
                    isEnabled = gratuityConfiguration.isEnabled,
                    isRefundAvailable = gratuityConfiguration.isRefundAvailable,
                    isRefundEnabled = false,
                    minimumVersion = gratuityConfiguration.minimumVersion,
                    maxPercentage = gratuityConfiguration.maxPercentage,
                    allowCents = gratuityConfiguration.allowCents
                )
            )
        }
    }

    /**
     * Presets are replaced only when the current style is Percent. With Extra or Total, or with no
     * gratuity, the list is ignored and this is returned. The new presets are not written by
     * serialize.
     */
    internal fun updateTippingPresets(tippingPresets: List<Int>): PaymentConfiguration {
        val gratuityConfiguration = this.gratuityConfiguration
        return if (gratuityConfiguration == null || (gratuityConfiguration.style !is GratuityRequestType.Percent)) {
            this
        } else {
            PaymentConfiguration(
                currency = currency,
                configs = configs,
                accountTypeSelectionEnabled = accountTypeSelectionEnabled,
                installmentConfig = installmentConfig,
                gratuityConfiguration = Gratuity(
                    style = GratuityRequestType.Percent(tippingPresets),
                    availableStyles = gratuityConfiguration.availableStyles,
                    isAvailable = gratuityConfiguration.isAvailable,
                    isEnabled = gratuityConfiguration.isEnabled,
                    isRefundAvailable = gratuityConfiguration.isRefundAvailable,
                    isRefundEnabled = gratuityConfiguration.isRefundEnabled,
                    minimumVersion = gratuityConfiguration.minimumVersion,
                    maxPercentage = gratuityConfiguration.maxPercentage,
                    allowCents = gratuityConfiguration.allowCents
                )
            )
        }
    }

    /**
     * Uses the same copy-or-return-this pattern for isEnabled. It does not consult isAvailable.
     */
    internal fun enableTipping(): PaymentConfiguration {
        val gratuityConfiguration = this.gratuityConfiguration
        return if (gratuityConfiguration == null || gratuityConfiguration.isEnabled) {
            this
        } else {
            PaymentConfiguration(
                currency = currency,
                configs = configs,
                accountTypeSelectionEnabled = accountTypeSelectionEnabled,
                installmentConfig = installmentConfig,
                gratuityConfiguration = Gratuity(
                    style = gratuityConfiguration.style,
                    availableStyles = gratuityConfiguration.availableStyles,
                    isAvailable = gratuityConfiguration.isAvailable,
                    isEnabled = true,
                    isRefundAvailable = gratuityConfiguration.isRefundAvailable,
                    isRefundEnabled = gratuityConfiguration.isRefundEnabled,
                    minimumVersion = gratuityConfiguration.minimumVersion,
                    maxPercentage = gratuityConfiguration.maxPercentage,
                    allowCents = gratuityConfiguration.allowCents
                )
            )
        }
    }

    /**
     * Returns this when gratuity is absent or tipping is already disabled; otherwise it returns a
     * copy with isEnabled set to false.
     */
    internal fun disableTipping(): PaymentConfiguration {
        val gratuityConfiguration = this.gratuityConfiguration
        return if (gratuityConfiguration == null || !gratuityConfiguration.isEnabled) {
            this
        } else {
            PaymentConfiguration(
                currency = currency,
                configs = configs,
                accountTypeSelectionEnabled = accountTypeSelectionEnabled,
                installmentConfig = installmentConfig,
                gratuityConfiguration = Gratuity(
                    style = gratuityConfiguration.style,
                    availableStyles = gratuityConfiguration.availableStyles,
                    isAvailable = gratuityConfiguration.isAvailable,
                    isEnabled = false,
                    isRefundAvailable = gratuityConfiguration.isRefundAvailable,
                    isRefundEnabled = gratuityConfiguration.isRefundEnabled,
                    minimumVersion = gratuityConfiguration.minimumVersion,
                    maxPercentage = gratuityConfiguration.maxPercentage,
                    allowCents = gratuityConfiguration.allowCents
                )
            )
        }
    }

    /**
     * Styles are compared by hexCode rather than by equality, so when the codes match, this is
     * returned even if the passed style carries different data.
     */
    internal fun selectTippingStyle(style: GratuityRequestType): PaymentConfiguration {
        val gratuityConfiguration = this.gratuityConfiguration
        return if (gratuityConfiguration == null || gratuityConfiguration.style.hexCode == style.hexCode) {
            this
        } else {
            PaymentConfiguration(
                currency = currency,
                configs = configs,
                accountTypeSelectionEnabled = accountTypeSelectionEnabled,
                installmentConfig = installmentConfig,
                gratuityConfiguration = Gratuity(
                    style = style,
                    availableStyles = gratuityConfiguration.availableStyles,
                    isAvailable = gratuityConfiguration.isAvailable,
                    isEnabled = gratuityConfiguration.isEnabled,
                    isRefundAvailable = gratuityConfiguration.isRefundAvailable,
                    isRefundEnabled = gratuityConfiguration.isRefundEnabled,
                    minimumVersion = gratuityConfiguration.minimumVersion,
                    maxPercentage = gratuityConfiguration.maxPercentage,
                    allowCents = gratuityConfiguration.allowCents
                )
            )
        }
    }

    companion object {
        /**
         * Reads fields in the exact order serialize writes them. The user and storage are used
         * only for the gratuity block.
         */
        fun deserialize(
            inp: DataInputStream,
            user: UserInfo,
            tippingSettingsStorage: TippingSettingsStorage
        ): PaymentConfiguration {
            val curstr = inp.readUTF()
            // An unknown currency code is logged with a health monitor exception and then rethrown
            // as IOException, so callers handle it like other read failures.
            val currency = try {
                Currency.getInstance(curstr)
            } catch (e: IllegalArgumentException) {
                val errorMessage = "Failed to parse currency $curstr"
                Log.paymentConfiguration.e(errorMessage,
                    HealthMonitorException(
                        "payment-config-deserialize",
                        errorMessage,
                        e)
                )
                throw IOException(e)
            }
            val size = inp.readInt()
            val configs =
                mutableListOf<PaymentMethodConfiguration>().also {
                    // The list length comes from the count just read; a zero or negative count
                    // gives no configs.
                    for (i in 0 until size)
                        it.add(PaymentMethodConfiguration.deserialize(inp))
                }.toList()
            val accountTypeSelectionEnabled = inp.readBoolean()
            // Each presence flag must match what serialize wrote; otherwise every later read
            // shifts and misparses.
            val installments =
                if (inp.readBoolean()) Installments.deserialize(inp)
                else null
            val gratuity =
                if (inp.readBoolean()) Gratuity.deserialize(inp, user, tippingSettingsStorage)
                else null
            return PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installments,
                gratuity
            )
        }
    }
}
