/*
 * Wraps the taximeter setup API and taximeter API in suspend calls that rethrow
 * TaximeterAPIException as SetupException.APIException. Tariff upload and extended-setup reads and
 * writes share one Mutex, so these calls never interleave with each other. Tariff info reads,
 * receipt header writes and checksum reads run without the lock. Tariff upload first refuses to
 * run while the shift service reports an active shift, unless the caller skips that check.
 */
package com.landavik.digitax.core.service

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxTariffInfo
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterAPI
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterSetupAPI
import com.landavik.digitax.core.api.digitax.ExtendedSetup
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.model.TariffCrc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.landavik.digitax.core.api.digitax.model.intValue

@Suppress("MemberVisibilityCanBePrivate")
public class DigitaxSetupService(
    private val setupAPI: DigitaxTaximeterSetupAPI,
    private val taximeterAPI: DigitaxTaximeterAPI,
    private val shiftService: ShiftService,
    private val scope: CoroutineScope,
) {
    private val TAG = DigitaxSetupService::class.java.simpleName

    private val mutex = Mutex()

    /**
     * Sealed, so a `when` over a caught SetupException can cover both cases, an API failure
     * carrying the original exception and the active-shift refusal, without an else branch.
     */
    public sealed class SetupException(msg: String) : Exception(msg) {
        public class APIException(public val e: TaximeterAPIException) : SetupException("APIException: $e")
        public class ActiveShiftException : SetupException("Active shift")
    }

    /**
     * Sends progdates before tariff data, optionally forces a reload, then queries checksums, and
     * returns the tariff list from setupTariffData.
     */
    public suspend fun setupTariffs(
        progdatesData: ByteArray,
        tariffData: ByteArray,
        forceReload: Boolean,
        skipActiveShiftCheck: Boolean = false,
    ): List<DigitaxTariffInfo> {
        // The shift check runs before the lock is taken, so it throws ActiveShiftException without
        // waiting on other locked calls.
        if (!skipActiveShiftCheck) {
            val shift = shiftService.getActiveShift()
            if (shift != null) {
                throw SetupException.ActiveShiftException()
            }
        }

        // Holding the lock across the whole sequence keeps getExtendedSetup and putExtendedSetup
        // from running between the upload steps.
        mutex.withLock {
            return try {
                setupAPI.setupProgdatesData(progdatesData)
                val result = setupAPI.setupTariffData(tariffData)
                if (forceReload) {
                    setupAPI.forceReloadTariffs()
                }
                // Its return value is discarded, but a TaximeterAPIException here still fails the
                // whole call even though the data was already sent.
                taximeterAPI.getChecksums(false)
                result
            } catch (e: TaximeterAPIException) {
                // Only TaximeterAPIException is wrapped; any other exception passes through
                // unchanged.
                throw SetupException.APIException(e)
            }
        }
    }

    public suspend fun getExtendedSetup(): ExtendedSetup {
        mutex.withLock {
            return try {
                setupAPI.getExtendedSetup()
            } catch (e: TaximeterAPIException) {
                throw SetupException.APIException(e)
            }
        }
    }

    public suspend fun putExtendedSetup(extendedSetup: ExtendedSetup) {
        mutex.withLock {
            try {
                setupAPI.putExtendedSetup(extendedSetup)
            } catch (e: TaximeterAPIException) {
                throw SetupException.APIException(e)
            }
        }
    }

    /**
     * Delegates to getTariffsCrc, so the same two reads and zero defaults apply.
     */
    public suspend fun getTariffsChecksum(): Int {
        return getTariffsCrc().asInt()
    }

    /**
     * Requests checksums twice, once per field, without the lock or exception wrapping. A null
     * response or null field becomes 0, e.g. tariffCRC 4660 and a null second response give
     * TariffCrc(4660, 0).
     */
    public suspend fun getTariffsCrc(): TariffCrc {
        val tariffCRC = taximeterAPI.getChecksums()?.tariffCRC?.intValue() ?: 0
        val progCRC = taximeterAPI.getChecksums()?.progdatesCRC?.intValue() ?: 0
        return TariffCrc(tariffCRC, progCRC)
    }

    /**
     * Unlike the setup calls, this read does not take the mutex, so it can run during a tariff
     * upload.
     */
    public suspend fun readTariffInfo(): List<DigitaxTariffInfo> {
        return try {
            setupAPI.readTariffInfo()
        } catch (e: TaximeterAPIException) {
            throw SetupException.APIException(e)
        }
    }

    /**
     * Same wrapping as below, also without the mutex.
     */
    public suspend fun setupReceiptHeaderFirst(lines: List<String>) {
        try {
            setupAPI.setupReceiptHeaderFirst(lines)
        } catch (e: TaximeterAPIException) {
            throw SetupException.APIException(e)
        }
    }

    public suspend fun setupReceiptHeaderSecond(lines: List<String>) {
        try {
            setupAPI.setupReceiptHeaderSecond(lines)
        } catch (e: TaximeterAPIException) {
            throw SetupException.APIException(e)
        }
    }

    companion object {
        private const val EMPTY_TAXIMETER_CHECKSUM_MAX_RETRIES = 3
        private val EMPTY_TAXIMETER_CHECKSUMS = TaximeterChecksums(
            crcCoherenceFlags = 0,
            totalCRC = UInt16(0),
            mes1CRC = UInt16(0),
            mes2CRC = UInt16(0),
            roofCRC = UInt16(0),
            progdatesLogoCRC = UInt16(0),
            extendedSetupCRC = UInt16(0),
            tariffCRC = UInt16(0),
            progdatesCRC = UInt16(0),
        )
    }
}
