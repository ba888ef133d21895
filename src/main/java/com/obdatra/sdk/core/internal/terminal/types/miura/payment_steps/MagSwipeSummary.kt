package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.enums.ServiceCode
import com.obdatra.sdk.android.terminal.miura.tlv.Track2Data

import java.io.Serializable

/**
 * This is the result of a magnetic swipe.
 * @property maskedTrack2Data is the masked track 2 data expressed in a class, which makes parsing fast.
 * @property sredData is the SRED data.
 * @property sredKSN is the key serial number for sredData.
 * @property plainTrack1Data is the track 1 data.
 * @property plainTrack2Data is the track 2 data.
 * @property plainTrack1String is the track data string.
 * @property plainTrack2String is the track data string.
 * @property plainTrack3String is the track data string.
 */
data class MagSwipeSummary(
    val maskedTrack2Data: Track2Data, // masked
    val sredData: String?,
    val sredKSN: String?,
    val plainTrack1Data: String?,
    val plainTrack2Data: Track2Data?,
    val plainTrack1String: String?,
    val plainTrack2String: String?,
    val plainTrack3String: String?
) : Serializable {

    /**
     * Only the two "use IC" first-digit values demand a chip insert; every other first digit
     * returns false. The check reads the masked track 2, which is never null, so it works when
     * plain track data is absent.
     */
    fun isChipInsertRequired(): Boolean {
        return when (maskedTrack2Data.serviceCode.firstDigit) {
            ServiceCode.ServiceCodeFirstDigit.InternationalInterchange_UseIC,
            ServiceCode.ServiceCodeFirstDigit.NationalInterchangeOnly_UseIC
            -> true
            else -> false
        }
    }

    /**
     * The "PIN optional" third-digit values also return true, so true means a PIN will be asked
     * for, not that the card mandates one.
     */
    fun isPinRequired(): Boolean {
        return when (maskedTrack2Data.serviceCode.thirdDigit) {
            ServiceCode.ServiceCodeThirdDigit.NoRestrictions_PINRequired,
            ServiceCode.ServiceCodeThirdDigit.ATMOnly_PINRequired,
            ServiceCode.ServiceCodeThirdDigit.GoodsAndServicesOnly_NoCash_PINRequired,
            ServiceCode.ServiceCodeThirdDigit.NoRestrictions_PINOptional,
            ServiceCode.ServiceCodeThirdDigit.GoodsAndServicesOnly_NoCash_PINOptional
            -> true
            else -> false
        }
    }

}
