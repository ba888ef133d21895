package se.telvonor.driverapp

import android.annotation.SuppressLint
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.printer.PrintContent
import com.landavik.digitax.core.service.TripService
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@SuppressLint("CheckResult")
class taxDigitax {

    /**
     * Returns 1 when setLights finishes within timeout, -1 when the wait expires. A
     * StartTripException is passed to addError rather than thrown.
     */
    private fun lights(bLight: Boolean, bExtraLight: Boolean): Int {
        var ret = 0
        runBlocking {
            val jobA = async {
                try {
                    val taximeterLights = TaximeterLights(bLight, bExtraLight)
                    taximeter.setLights(taximeterLights)
                } catch (ex: TripService.StartTripException) {
                    addError("lights", ex.message)
                }
            }
            runBlocking {
                try {
                    withTimeout(timeout) {
                        jobA.await()
                        ret = 1
                    }
                } catch (ex: kotlinx.coroutines.TimeoutCancellationException) {
                    addError("lights", ex.message)
                    ret = -1
                }
            }
        }
        return ret
    }



    /**
     * Returns 1 when the part payment finishes within six timeouts, -1 when it throws or the wait
     * expires; both failures go through addError.
     */
    private fun part_payment(new_amount: Double, payment_id: Int, tip: Double, cardNumber: String, expiryDate: String, authorization: String, corporateCard: Boolean, printText: String): Int {
        var ret = 0
        runBlocking {
            val jobA = async {
                try {
                    val price = Price(new_amount)
                    val text = PrintContent.build {
                        withOptions(PrintContent.FontSize.Medium) {
                            textLine(printText)
                        }
                    }
                    val payment = getPayment(payment_id, tip, cardNumber, expiryDate, authorization, corporateCard, text)
                    taximeter.partPayment(payment, price, false)
                } catch (ex: Exception) {
                    addError("part_payment", ex.message)
                    ret = -1
                }
            }
            runBlocking {
                try {
                    withTimeout(timeout * 6) {
                        jobA.await()
                        // keep the failure reported by jobA
                        if (ret != -1) {
                            ret = 1
                        }
                    }

                } catch (ex: Exception) {
                    // This also catches the TimeoutCancellationException thrown by withTimeout.
                    addError("part_payment", ex.message)
                    ret = -1
                }
            }
        }
        return ret
    }

    /**
     * Blocks the calling thread until _openshift finishes, with no timeout; its exceptions reach
     * the caller.
     */
    private fun openshift(vehicle: Int, driver: Int) {
        runBlocking {
            val jobA = async {
                _openshift(vehicle, driver)
            }
            jobA.await()
        }
    }

}
