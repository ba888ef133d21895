/*
 * Pairs a V2 or V3 reader over an encrypted channel. DatecsPairingKeys holds one pairing's
 * elliptic-curve key pair and nonce, and derives commitments, the check value and the channel key
 * from the shared secret. DatecsBleReaderBonder steps through the reader's pairing states in a
 * fixed order. It starts pairing with its own public key, sends its commitment, reveals its nonce
 * once the reader has committed, verifies the reader's nonce, and shows the check value. After the
 * reader confirms, it finalizes the bond and stores the channel key. finish ends every run,
 * successful or not, by clearing the reader and the keys.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The key agreement of a V2/V3 pairing: P-256 keys (64 bytes, X then Y), commitments and the
 * six-digit check value shown on phone and reader, and the 16-byte channel key both derive.
 */
internal class DatecsPairingKeys(random: SecureRandom = SecureRandom()) {
    /**
     * A new key pair is generated for each instance, so every pairing attempt uses fresh keys.
     */
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * Each coordinate is padded or trimmed to 32 bytes, giving the 64-byte public key.
     */
    val publicKey: ByteArray = (keyPair.public as ECPublicKey).w.let { it.affineX.toBytes32() + it.affineY.toBytes32() }
    val nonce: ByteArray = ByteArray(16).also(random::nextBytes)

    /**
     * Both stay empty until agree succeeds. Commitments, the check value and the channel key
     * computed before that use empty keys.
     */
    private var readerKey: ByteArray = ByteArray(0)
    private var secret: ByteArray = ByteArray(0)

    /**
     * Takes the reader's public key; false when it is not a P-256 point.
     */
    fun agree(readerPublicKey: ByteArray): Boolean = try {
        val params = (keyPair.public as ECPublicKey).params
        // A key shorter than 64 bytes makes copyOfRange throw. The catch turns that into false, as
        // it does for any failure to build the point or run the agreement.
        val point = ECPoint(BigInteger(1, readerPublicKey.copyOfRange(0, 32)), BigInteger(1, readerPublicKey.copyOfRange(32, 64)))
        val readerEcKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        secret = KeyAgreement.getInstance("ECDH").apply { init(keyPair.private); doPhase(readerEcKey, true) }.generateSecret()
        // Set only after the agreement succeeds, so a rejected key leaves the earlier values in
        // place.
        readerKey = readerPublicKey
        true
    } catch (e: Exception) {
        false
    }

    /** The commitment to [nonce] sent before it. */
    fun confirm(): ByteArray = commitment(nonce, publicKey, readerKey)

    /** Whether the reader's commitment matches the nonce it then revealed. */
    fun verify(readerConfirm: ByteArray, readerNonce: ByteArray) =
        commitment(readerNonce, readerKey, publicKey).contentEquals(readerConfirm)

    /**
     * Reads the HMAC as an unsigned number and keeps its last six decimal digits, giving a value
     * from 0 to 999999; for example, 123456789 gives 456789. The inputs are ordered with our key
     * and nonce first.
     */
    fun checkValue(readerNonce: ByteArray): Int =
        BigInteger(1, hmac(secret, publicKey + readerKey + nonce + readerNonce)).mod(BigInteger.valueOf(1_000_000)).toInt()

    /**
     * Both sides derive the same secret, but the nonce order here puts ours first; the first 16
     * bytes become the AES key.
     */
    fun channelKey(readerNonce: ByteArray): ByteArray =
        hmac(secret, "channel".toByteArray() + nonce + readerNonce).copyOf(16)

    /**
     * The commitment takes the nonce as the HMAC key, so revealing the nonce later lets the other
     * side check the commitment. The two keys are given in opposite orders for our commitment and
     * the reader's.
     */
    private fun commitment(nonce: ByteArray, first: ByteArray, second: ByteArray) = hmac(nonce, first + second).copyOf(16)

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /**
     * BigInteger adds a leading sign byte when the top bit is set. A 33-byte result keeps its last
     * 32 bytes, and a 31-byte result gets one zero byte in front.
     */
    private fun BigInteger.toBytes32(): ByteArray = toByteArray().let { bytes ->
        if (bytes.size >= 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else ByteArray(32 - bytes.size) + bytes
    }
}

/**
 * Pairs a V2 or V3 reader: connects it, agrees a channel key with it (the user confirms the check
 * value on the reader), keeps the key under the reader's address, and once the reader reports its
 * info saves it with the readers manager.
 */
internal open class DatecsBleReaderBonder(
    private val manager: ReadersManager,
    private val keyStorage: EncryptionKeysStorage,
    private val loop: EventsLoop,
    private val address: String,
    private val readerFactory: () -> Reader,
    logTag: String,
) : ReaderBonder, StateObserver<ReaderState> {
    private val logger = Log.get(logTag)

    override val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial)

    /**
     * Non-null only during a bonding run; onNext ignores every state once it is cleared.
     */
    private var reader: Reader? = null
    private var keys: DatecsPairingKeys? = null
    /**
     * The reader's commitment is kept until its nonce arrives and can be checked against it.
     */
    private var readerConfirm = ByteArray(0)
    private var readerNonce = ByteArray(0)

    /**
     * Start is ignored while a run is active. Stop always ends the run as Cancelled and
     * disconnects.
     */
    override fun action(action: ReaderBonder.Action) = loop.post {
        when (action) {
            is ReaderBonder.Action.Start -> if (reader == null) {
                state.update { ReaderBonder.State.Connecting }
                reader = readerFactory().also {
                    it.state.addObserver(this, loop)
                    it.command(ManagerReaderCommand.Connect)
                }
            }
            is ReaderBonder.Action.Stop -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.Cancelled), disconnect = true)
            // The code is confirmed on the reader, which reports it; the phone only shows it.
            is ReaderBonder.Action.ConfirmCode, is ReaderBonder.Action.ContinueBonding -> Unit
        }
    }

    override fun onNext(state: ReaderState) {
        val reader = reader ?: return
        when (state) {
            is DatecsReader.State.Unauthorized -> DatecsPairingKeys().also { keys = it }.let {
                reader.command(DatecsReaderCommand.StartPairing(it.publicKey))
            }
            is DatecsReader.State.PairingStarted -> keys?.let {
                // An invalid reader key ends the run before anything is committed.
                if (it.agree(state.data)) reader.command(DatecsReaderCommand.ShareConfirm(it.confirm()))
                else finish(ReaderBonder.State.Failed(ReaderBonder.Error.InvalidPublicKey), disconnect = true)
            }
            is DatecsReader.State.ConfirmShared -> keys?.let {
                readerConfirm = state.bytes
                reader.command(DatecsReaderCommand.ShareNonce(it.nonce))
            }
            is DatecsReader.State.NonceShared -> keys?.let {
                readerNonce = state.bytes
                if (it.verify(readerConfirm, readerNonce)) {
                    // Shows the check value on the phone, while the reader is told to display its
                    // own copy for the user to compare.
                    this.state.update { _ -> ReaderBonder.State.ConfirmCodeOnReader(it.checkValue(readerNonce)) }
                    reader.command(DatecsReaderCommand.DisplayCheckValue)
                } else finish(ReaderBonder.State.Failed(ReaderBonder.Error.InvalidNonce), disconnect = true)
            }
            is DatecsReader.State.CheckValueConfirmed -> keys?.let {
                this.state.update { ReaderBonder.State.Finalizing }
                // Sends only the key check value of the derived channel key; the key itself is not
                // included.
                reader.command(DatecsReaderCommand.FinalizeBonding(true, com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl(
                    javax.crypto.spec.SecretKeySpec(it.channelKey(readerNonce), "AES")).kcv))
            }
            is DatecsReader.State.CheckValueRejected -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.CodeRejected), disconnect = true)
            is DatecsReader.State.CheckValueTimeout -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.ConfirmCodeTimeout), disconnect = true)
            is DatecsReader.State.PairingFinished -> keys?.let {
                // The key is stored before the encryption is read back. If storage yields no
                // encryption, the run fails.
                keyStorage.add(address, it.channelKey(readerNonce))
                val encryption = keyStorage.encryption(address)
                    ?: return finish(ReaderBonder.State.Failed(ReaderBonder.Error.NoEncryption), disconnect = true)
                reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            }
            is ReaderState.NotConfigured -> if (keys != null) {
                // The reader stays connected because it is handed over to the manager, which
                // registers it in its next state update.
                manager.action(ReadersManager.Action.Save(address, state.info, reader))
                finish(ReaderBonder.State.Done(address, state.info), disconnect = false)
            }
            is DatecsReader.State.PairingFailed, is DatecsReader.State.InvalidKey, is DatecsReader.State.Invalid ->
                finish(ReaderBonder.State.Failed(ReaderBonder.Error.Failed), disconnect = true)
            is ReaderState.Disconnected -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.TransportError), disconnect = false)
            else -> Unit
        }
    }

    /**
     * Removing the observer first means the Disconnected state that follows the Disconnect command
     * does not call finish a second time.
     */
    private fun finish(end: ReaderBonder.State, disconnect: Boolean) {
        reader?.let {
            it.state.removeObserver(this)
            if (disconnect) it.command(ManagerReaderCommand.Disconnect)
        }
        reader = null
        keys = null
        logger.d("Bonding with $address: $end")
        state.update { end }
    }
}

/**
 * Differs from ReaderBonderV3 only in the reader type its factory builds and in the log tag.
 */
internal class ReaderBonderV2(
    manager: ReadersManager,
    keyStorage: EncryptionKeysStorage,
    readers: EventsLoop,
    address: String,
    readerFactory: () -> DatecsReaderV2,
) : DatecsBleReaderBonder(manager, keyStorage, readers, address, readerFactory, "DatecsV2Bonder")

internal class ReaderBonderV3(
    manager: ReadersManager,
    keyStorage: EncryptionKeysStorage,
    readers: EventsLoop,
    address: String,
    readerFactory: () -> DatecsReaderV3,
) : DatecsBleReaderBonder(manager, keyStorage, readers, address, readerFactory, "DatecsV3Bonder")
