package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxEmptyShiftBehaviour.UploadShiftException
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.misc.TaximeterLocalization
import com.landavik.digitax.core.model.Price

public class DigitaxTaximeterAPI(
    private val transporterHeaderCache: CachedValue<TransporterHeader>
) : TaximeterAPI() {

    private inner class DigitaxEmptyShiftDelegate(private val shiftAPI: DigitaxShiftAPI): DigitaxEmptyShiftBehaviour.Delegate {
        private var invalidateEmptiedShifts = false

        override suspend fun isShiftEmptied(shiftID: UInt32): Boolean {
            val emptiedShifts = getEmptiedShifts()
            // When every bucket is non-zero, the answer is true without reading the firmware
            // version or the shift list.
            val isNoneEmptied = emptiedShifts.buckets.all { bucket -> bucket.toInt() != 0 }
            if(isNoneEmptied) { return true }

            // Throws ClassCastException if the firmware is not a DigitaxVersion.
            val version = getFirmware() as DigitaxVersion
            // Without shift list support no shift can be matched to a bucket, so the answer is
            // false.
            if (!version.supportGetShiftList) { return false }

            // The bucket index of a shift is its position in the shift list
            val shiftList = ensureUpdatedShiftList(20000L)
            val allShiftIDs   = shiftList.toList()
            // indexOf gives -1 when the shift is not in the list; that index still goes to
            // isBucketEmptied.
            val shiftIndex = allShiftIDs.indexOf(shiftID)
            return try {
                emptiedShifts.isBucketEmptied(bucketIndex = shiftIndex)
            } catch (e: IllegalArgumentException) {
                log.error("DigitaxTaximeterAPI", "Error checking if bucket is emptied. " +
                "Exception: $e"
                )
                // A rejected bucket index is logged and reported as not emptied instead of being
                // thrown to the caller.
                false
            }
        }

        override suspend fun uploadShift(shiftData: ShiftData) {
            if(shiftData is ShiftData.SVE06) {
                // Meter-side failures become UploadShiftException.Taximeter and upload failures
                // become UploadShiftException.API, so callers can tell them apart.
                val generalInformation = try {
                    getGeneralInformation()
                } catch (taximeterException: TaximeterAPIException) {
                    throw UploadShiftException.Taximeter("Failed to upload shift. Could not resolve general information.", taximeterException)
                }

                val header = try {
                    transporterHeaderCache.get(refresh = false)
                } catch (taximeterException: TaximeterAPIException) {
                    throw UploadShiftException.Taximeter("Failed to upload shift. Could not get general information.", taximeterException)
                }

                val organizationNumber = header.organisationNumber
                // An empty organisation number stops the upload before the API is called.
                if (organizationNumber.isEmpty()) {
                    throw UploadShiftException.Taximeter(
                        message = "Could not parse organization number from receipt header data. Receipt header data: $header"
                    )
                }

                val organizationName = header.organizationName
                try {
                    shiftAPI.uploadShiftDataSVE06(
                        shiftData = shiftData,
                        vehicleID = generalInformation.vehicleID,
                        organizationNumber = organizationNumber,
                        organizationName = organizationName.trim()
                    )
                } catch (apiException: UploadShiftAPIException) {
                    throw UploadShiftException.API("Failed to upload SVE06 shift data", apiException)
                }

            } else if (shiftData is ShiftData.SVM05) {
                try {
                    shiftAPI.uploadShiftDataSVM05(shiftData)
                } catch (apiException: UploadShiftAPIException) {
                    throw UploadShiftException.API("Failed to upload SVM05 shift data: ", apiException)
                } catch (e: Exception) {
                    throw UploadShiftException.API("Unexpected exception: Failed to upload SVM05 shift data\n", e)
                }
            }
        }

        override suspend fun getEmptiedShifts(): EmptiedShifts {
            // Clears the invalidation flag each time emptied shifts are fetched.
            invalidateEmptiedShifts = false
            return  ensureUpdatedEmptiedShifts(0L).also { emptiedShift ->
                println("getEmptiedShifts():\n$emptiedShift")
            }
        }
    }

    private inner class PaymentHelperDelegate: DigitaxPaymentHelper.Delegate {
        override suspend fun getTaximeterStrings(): TaximeterLocalization {
            return getLocalization()
        }

        override suspend fun normalizeToDigitaxDecimalDigits(price: Price): UInt32 {
            return price.normalizeToDigitaxDecimalDigits()
        }

        override suspend fun isExtrasWithVATSupported(): Boolean {
            val version = getFirmware() as DigitaxVersion
            return version.supportExtrasWithVat
        }
    }
}
