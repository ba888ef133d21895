package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.messages.DataBlob
import com.landavik.digitax.core.api.digitax.messages.FileData
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.requests.SetupRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log

class DigitaxTaximeterAPI(
    private val helper: TaximeterClientHelper,
) : TaximeterAPI() {

    internal suspend fun getTransporterHeaderSweden(): TransporterHeader {
        // NOR05 throws here, outside any retry, so the caller gets the exception on the first
        // call.
        return when (getFirmware().firmware) {
            DigitaxFirmware.SVM05 -> getTransporterHeaderSVM05()
            DigitaxFirmware.SVE06 -> getTransporterHeaderSVE06()
            DigitaxFirmware.NOR05 -> throw TaximeterAPIException("Firmware doesn't support transporter header")
        }
    }

    // Retries up to two times before the exception is passed on
    internal suspend fun getTransporterHeaderSVM05(retryNo : Int = 0): TransporterHeader {
        try {
            val responses = helper.queueMultiple(SetupRequests.readTransporterHeader().toList())
            val data: DataBlob? = if (responses.all.isEmpty()) {
                null
            } else {
                // Extra responses fail the attempt (and trigger a retry) instead of silently
                // taking the first.
                if (responses.all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                }
                if (responses.all.size <= 0) {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                }
                val first = responses.all[0]
                if (first !is DataBlob) {
                    throw TaximeterAPIException("Response is of wrong type " + first::class.simpleName + ", expected " + DataBlob::class.simpleName + ".")
                }
                first
            }
            if (data == null) {
                throw TaximeterAPIException("No response from taximeter client")
            }
            val mapper = MessageMapper()
            val dataReader = BinaryReader(data.data)
            return mapper.read(TransporterHeader::class, dataReader, true)
        }
        catch (e : TaximeterAPIException) {
            log.warn("DigitaxTaximeterAPI", "Exception receiving receipt header, retrying... $e")
            // Attempts run with retryNo 0, 1 and 2, so three tries in total; the third failure is
            // rethrown. Only TaximeterAPIException is retried, so any other exception ends the
            // call at once.
            if(retryNo < 2) {
                return getTransporterHeaderSVM05(retryNo + 1)
            }
            else {
                throw e
            }
        }
    }

    // Retries up to two times before the exception is passed on
    internal suspend fun getTransporterHeaderSVE06(retryNo : Int = 0): TransporterHeader {
        try {
            // The receipt header file transfer is set up, read, then reset to None. Together these
            // three requests must yield exactly one response, and it must be FileData.
            val responses = helper.queueMultiple(
                listOf(
                    SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.ReceiptHeader),
                    SetupRequests.GetFileData(SetupRequests.DeviceFiletype.ReceiptHeader),
                    SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.None)
                )
            )
            val data: FileData? = if (responses.all.isEmpty()) {
                null
            } else {
                if (responses.all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                }
                if (responses.all.size <= 0) {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                }
                val first = responses.all[0]
                if (first !is FileData) {
                    throw TaximeterAPIException("Response is of wrong type " + first::class.simpleName + ", expected " + FileData::class.simpleName + ".")
                }
                first
            }
            if (data == null) {
                throw TaximeterAPIException("No response from taximeter client")
            }
            val mapper = MessageMapper()
            val dataReader = BinaryReader(data.data)
            return mapper.read(TransporterHeader::class, dataReader, true)
        }
        catch (e : TaximeterAPIException) {
            log.warn("DigitaxTaximeterAPI", "Exception receiving receipt header, retrying... $e")
            if(retryNo < 2) {
                return getTransporterHeaderSVE06(retryNo + 1)
            }
            else {
                throw e
            }
        }
    }

    suspend fun keyboardEnabled(enabled: Boolean, disabledTimeout: Int = 0) {
        // Clamping to 0..255 keeps the value in one unsigned byte, so values above 127 wrap to
        // negative Byte values with the same bits (200 becomes -56, 0xC8). The timeout is only
        // sent when disabling the keyboard.
        val timeout = disabledTimeout.coerceIn(0, 255).toByte()
        val request = if (enabled) {
            TaximeterRequests.KeyboardEnable()
        } else {
            TaximeterRequests.KeyboardDisable(timeout)
        }
        helper.queueRequests(listOf(request))
    }

    suspend fun keyboardEchoState(enabled: Boolean) {
        val request = if (enabled) {
            TaximeterRequests.KeyboardSetEchoStateOn()
        } else {
            TaximeterRequests.KeyboardSetEchoStateOff()
        }
        // Echo state changes are sent without waiting for a reply, unlike keyboardEnabled.
        helper.queueNoResponse(request)
    }

    override suspend fun turnOff() {
        // Turning off is sent as one combined K2 and K4 key press, without waiting for a reply.
        helper.queueNoResponse(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K2, DeviceKey.K4)))
    }
}
