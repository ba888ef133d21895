/*
 * Runs the tariff change as an async job in scope and waits for it under digitax.timeout,
 * reporting through ret.
 */
package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

suspend internal fun changeAsyncScope(
    scope: CoroutineScope,
    newTariff: Int,
    newAmount: Double,
    digitax: taxDigitax,
    ret: Ref.IntRef
) {
    val job= scope.async(block = {
        changeTariffJob(newTariff, newAmount, digitax, ret)
    })
    // runBlocking blocks this thread until the wait ends.
    runBlocking { changeTimeoutBlock(digitax, ret, job) }
}
