/*
 * Uploads tariff data through the taximeter's digitax extension in a child coroutine and waits at
 * most three times timeout for it. Either failure, an exception from the upload or the wait
 * running out, adds an error and sets ret to -1. Otherwise a fresh CRC is requested through
 * getCRC(null) after the upload.
 */
package se.telvonor.driverapp

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

suspend fun taxDigitax.sendTariffs(
    ret: Ref.IntRef,
    bytes: ByteArray,
    bytesT: Ref.ObjectRef<ByteArray>
) {
    // coroutineScope returns only after job finishes, even if the wait below times out.
    coroutineScope {
        val job = async {
            try {
                taximeter.digitaxExtension.setupTariffs(bytes, bytesT.element)
            } catch (e: Exception) {
                ret.element = -1
                addError("sendTariffs", e.message)
            }
        }
        runBlocking {
            try {
                // With timeout 1000 the wait is capped at 3000, and expiry cancels only this
                // await.
                withTimeout(timeout * 3) {
                    job.await()
                }
            } catch (e: TimeoutCancellationException) {
                addError("sendTariffs", e.message)
                ret.element = -1
            }
        }
        if (ret.element >= 0) {
            printlog("sendTariffs done")

            printlog("Getting new CRC")
            getCRC(null)
            printlog("Getting new CRC Done")
        } else {
            printlog("sendTariffs error")
        }
    }
}
