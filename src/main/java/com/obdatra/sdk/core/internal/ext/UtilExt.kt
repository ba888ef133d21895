/*
 * Helpers for card-terminal data. They decode hex TLV strings into tag objects and read single EMV
 * fields from the decoded list, most of them returning "-" instead of throwing when a tag is
 * absent. They also mask card numbers, convert between date strings and epoch milliseconds, hash
 * text, report errors to Rollbar and parse typed JSON with Gson.
 */
package com.obdatra.sdk.core.internal.ext

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdatra.sdk.android.terminal.miura.CommandUtil
import com.obdatra.sdk.android.terminal.miura.tlv.Description
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject
import com.obdatra.sdk.android.terminal.miura.tlv.TLVParser
import com.obdatra.sdk.core.internal.model.Money
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.apache.DecoderException
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.apache.Hex
import com.rollbar.android.Rollbar
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Hex.decodeHex throws DecoderException for odd-length or non-hex input before the TLV parser
 * runs, so callers must handle it.
 */
@Throws(DecoderException::class)
internal fun String.decodeTlvString(): List<TLVObject> =
    TLVParser.decode(Hex.decodeHex(toCharArray()))

/**
 * Both reportException functions compile to a static reportException(Throwable, int) in the same
 * class, so this JvmName gives the extension a separate JVM name and avoids the clash.
 */
@JvmName("reportThrowable") internal fun Throwable.reportException(internalContext: Int) = reportException(this, internalContext)

internal fun reportException(error: Throwable, internalContext: Int) =
    Rollbar.instance()
        .error(error, "onErrorReturn caught in context: $internalContext - ${error.message}")

internal const val FORMAT_8601 = "yyyy-MM-dd"
internal const val FORMAT_8601_Z = "yyyy-MM-dd'T'HH:mm:ss.SSSX"

/**
 * Returns the 64-character lowercase hex form of the SHA-256 digest of the string's UTF-8 bytes.
 */
@Throws(NoSuchAlgorithmException::class)
internal fun String.sha256(): String = HexUtil.bytesToHexStrings(
    MessageDigest
        .getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
)
    .lowercase()

/**
 * A missing tag makes firstMatch return null, the !! then throws, and the catch turns that into
 * "-"; the other single-tag getters below use the same pattern.
 */
internal fun List<TLVObject>.toAId(): String = try {
    CommandUtil.firstMatch(this, Description.Application_Identifier_AID_terminal)!!.data
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toApplicationLabel(): String = try {
    CommandUtil.firstMatch(this, Description.Application_Label)!!.data
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toApplicationName(): String = try {
    CommandUtil.firstMatch(this, Description.Application_Label)!!.data
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toCardHolderName(): String = try {
    CommandUtil.firstMatch(this, Description.Cardholder_Name)!!.data
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toCardMask(): String {
    return try {
        val track = CommandUtil.firstMatch(this, Description.ICC_Masked_Track_2)

        if (!track?.data.isNullOrEmpty()) {
            // Track 2 data separates the card number from the rest with a D, so after lowercasing,
            // the part before the first d is the number: "4111111111111111D2512..." gives
            // "4111111111111111" and then "•••• •••• •••• 1111".
            track.data.lowercase().split("d")[0].toMask()
        } else {
            "-"
        }
    } catch (e: Exception) {
        "-"
    }
}

/**
 * Tries format first and formatFallback second, both read as UTC. A null receiver, a null fallback
 * or text neither pattern parses ends in 0L.
 */
internal fun String?.toEpoch(format: String, formatFallback: String? = null): Long {
    try {
        val dateFormat = SimpleDateFormat(
            format,
            Locale.getDefault()
        ).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        return dateFormat.parse(this)!!.time
    } catch (e: Exception) {
        try {
            val dateFormat = SimpleDateFormat(
                formatFallback,
                Locale.getDefault()
            ).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            return dateFormat.parse(this)!!.time
        } catch (e: Exception) {
            return 0L
        }
    }
}

internal fun Long.toISO(format: String = FORMAT_8601_Z): String {
    val dateFormat = SimpleDateFormat(
        format,
        Locale.getDefault()
    )

    val date = Date(this)

    return dateFormat.format(date)
}

internal fun String.toMask(): String {
    // A string of exactly four characters gives "-", not its own digits.
    if (length > 4) {
        return "•••• •••• •••• ${substring(length - 4)}"
    } else {
        return "-"
    }
}

internal fun Int.toMoney(): Money = Money(this)

internal fun String.toPath(): String = replace(":", "")

/**
 * This getter has no !!, so a missing cryptogram does not reach the catch; the template is filled
 * with null instead of falling back to "-".
 */
internal fun List<TLVObject>.toReceiptInfo(): String = try {
    CommandUtil.firstMatch(this, Description.Application_Cryptogram).let {
        "Z3 ${it?.data} Hips"
    }
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toTerminalVerificationResult(): String = try {
    CommandUtil.firstMatch(this, Description.Terminal_Verification_Results)!!.data
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toTime(): String = try {
    CommandUtil.firstMatch(this, Description.Time)!!.data
} catch (e: Exception) {
    "-"
}

internal fun List<TLVObject>.toTransactionStatusInfo(): String = try {
    CommandUtil.firstMatch(this, Description.Transaction_Status_Information)!!.data
} catch (e: Exception) {
    "-"
}

/**
 * The anonymous TypeToken subclass keeps the full reified type, including generic arguments such
 * as List<Foo>. Gson can then build the right element types instead of working from the erased
 * type.
 */
inline fun <reified T> Gson.fromJson(json: String) =
    fromJson<T>(json, object : TypeToken<T>() {}.type)
