/*
 * Collects the commands that the Datecs reader code sends through Reader.command. The nested
 * classes implement ReaderCommand directly, not DatecsReaderCommand, so a check for
 * DatecsReaderCommand does not match them. Each carries the key, key check value, nonce,
 * confirmation or raw bytes that its step needs.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

internal interface DatecsReaderCommand: ReaderCommand {
    class StartPairing(val key: ByteArray): ReaderCommand
    class SetupEncryption(val encryption: ChannelEncryption): ReaderCommand
    class VerifyKey(val kcv: ByteArray): ReaderCommand
    class ShareConfirm(val confirm: ByteArray): ReaderCommand
    class ShareNonce(val nonce: ByteArray): ReaderCommand
    object DisplayCheckValue: ReaderCommand
    class FinalizeBonding(val isConfirmed: Boolean, val kcv: ByteArray): ReaderCommand
    object SetKeyIsNotValid: ReaderCommand
    class SendWakeupChain(val data: ByteArray): ReaderCommand
    object CheckSleep: ReaderCommand
    class DebugCommand(val command: Int, val data: ByteArray? = null): ReaderCommand
}
