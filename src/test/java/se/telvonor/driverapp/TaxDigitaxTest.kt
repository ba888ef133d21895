package se.telvonor.driverapp

import android.os.Looper
import com.landavik.digitax.core.DigitaxApiEnvironment
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.telvonor.driverapp.standin.ShiftServer
import se.telvonor.driverapp.standin.TaximeterStandIn

/** Each job of the digitax channel, called on taxDigitax as MainActivity calls it, against the taximeter stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaxDigitaxTest {

    class Reply : MethodChannel.Result {
        @Volatile var value: String? = null
        override fun success(result: Any?) { value = result as String }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    companion object {
        const val MAC = "00:11:22:33:44:55"
        const val OK = "{ \"result\":\"OK\" }"
        const val ERROR = "{ \"result\":\"ERROR\" }"
        val server = ShiftServer("test-key")

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private lateinit var meter: TaximeterStandIn
    private lateinit var digitax: taxDigitax
    private val dir: File = Files.createTempDirectory("digitax").toFile()

    private fun settle() {
        val end = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun waitFor(what: String, ms: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; status ${digitax.status}, shift ${digitax.shiftId}, driver ${digitax.driver}, error ${digitax.errorString}; meter ${meter.commands}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun reply(call: (Reply) -> Unit): String? {
        val r = Reply()
        call(r)
        waitFor("reply") { r.value != null }
        return r.value
    }

    @Before
    fun connect() {
        meter = TaximeterStandIn.attach(MAC)

        digitax = taxDigitax()
        digitax.connect(MAC, true, RuntimeEnvironment.getApplication())
        waitFor("connect") { digitax.status != -2 && meter.commands.contains("GC") }
        settle()
        digitax.taximeter.setCustomApiEnvironment(server.url(), "test-key")
        digitax.taximeter.apiEnvironment = DigitaxApiEnvironment.Custom
    }

    @After
    fun disconnect() {
        if (digitax.taximeter.isConnected) digitax.disconnect(Reply())
    }

    private fun openShift() {
        digitax.openshift(12, 7)
        waitFor("shift") { digitax.driver == "7" && digitax.status == 0 }
    }

    private fun startTrip(tariff: Int = 3) {
        openShift()
        assertEquals(OK, reply { digitax.start(tariff, 0.0, it) })
        waitFor("hired") { digitax.status == 1 }
    }

    private fun stopTrip() {
        assertEquals(OK, reply { digitax.stop(it) })
        waitFor("stopped") { digitax.status == 2 }
    }

    @Test
    fun connectReadsTheMeter() {
        assertTrue(meter.commands.containsAll(listOf("RG", "RT", "RP", "GC")))
        waitFor("health") { digitax.taxconnected }
        assertEquals("", digitax.driver)  // no open shift
    }

    @Test
    fun openshift() {
        openShift()
        assertTrue(meter.shiftOpen)
        assertEquals("7", digitax.driver)
    }

    @Test
    fun startWithFixedAmountShowsTheTripInStatus() {
        openShift()
        assertEquals(OK, reply { digitax.start(98, 250.0, it) })
        waitFor("hired") { digitax.status == 1 && digitax.amount == 250.0 }
        assertEquals(TaximeterStandIn.HIRED, meter.status)
        assertEquals(25000, meter.fareCents)
    }

    @Test
    fun change() {
        startTrip(3)
        assertEquals(OK, reply { digitax.change(it, 4, 0.0) })
        assertEquals(4, meter.tariff)
        waitFor("tariff") { digitax.tariff == 4 }
    }

    @Test
    fun stop() {
        startTrip()
        stopTrip()
        assertEquals(TaximeterStandIn.STOPPED, meter.status)
    }

    @Test
    fun back() {
        startTrip()
        stopTrip()
        assertEquals(OK, reply { digitax.resume(it) })
        assertEquals(TaximeterStandIn.HIRED, meter.status)
    }

    @Test
    fun endWithEachPaymentType() {
        openShift()
        for (paymentId in listOf(1, 2, 3, 5)) {
            val trip = meter.tripNumber
            assertEquals(OK, reply { digitax.start(3, 0.0, it) })
            waitFor("hired") { digitax.status == 1 }
            stopTrip()
            assertEquals(OK, reply { digitax.end(it, paymentId, 0.0, "4111XXXXXXXX1111", "1228", "123456", false, "Tack", 0.0) })
            assertEquals(TaximeterStandIn.FOR_HIRE, meter.status)
            assertEquals(trip + 1, meter.tripNumber)
        }
    }

    @Test
    fun partPayment() {
        startTrip()
        meter.fareCents = 5000
        stopTrip()
        assertEquals(OK, reply { digitax.part_payment(it, 1, 10.0, 0.0, "", "", "", false, "") })
        assertEquals(TaximeterStandIn.HIRED, meter.status)
        assertEquals(4000, meter.fareCents)
    }

    @Test
    fun lights() {
        assertEquals(OK, reply { digitax.lights(it, 1, 0) })
        assertEquals(listOf<Byte>(3, 1), meter.lights.toList())  // both lights given, roof light on
    }

    @Test
    fun bookingid() {
        startTrip()
        assertEquals(OK, reply { digitax.setBookingId(1234, it) })
        assertEquals(1234, meter.bookingId)
    }

    @Test
    fun odometer() {
        assertEquals("{ \"result\":\"OK\",\"speed\":0,\"distance\":12345,\"totalDistance\":987654,\"totalDistanceHired\":456789 }",
            reply { digitax.getOdometer(it) })
    }

    @Test
    fun resetodometer() {
        assertEquals("{ \"result\":\"OK\",\"speed\":0,\"distance\":12345,\"totalDistance\":987654,\"totalDistanceHired\":456789 }",
            reply { digitax.resetOdometer(it) })
        assertEquals(0L, meter.distanceMeters)
    }

    @Test
    fun xstatus() {
        startTrip()
        assertEquals(OK, reply { digitax.getXstatus(it) })
    }

    @Test
    fun crc() {
        reply { digitax.getCRC(it) }  // answers with the values of the previous call
        waitFor("crc") { digitax.txmtype != "" }
        assertEquals("{ \"crcTar\":0,\"crcPld\":0,\"regno\":\"ABC123    \",\"txmptype\":\"SVM05\" }", reply { digitax.getCRC(it) })
    }

    @Test
    fun regno() {
        assertEquals("{ \"regno\":\"ABC123    \" }", reply { digitax.getRegNo(it) })
    }

    @Test
    fun header() {
        digitax.setHeader("Taxi Test AB", "Testgatan 1", "Org.nr 556677-8899")
        waitFor("header") { String(meter.memory, TaximeterStandIn.RECEIPT_HEADER, 72, Charsets.ISO_8859_1).startsWith("Taxi Test AB") }
    }

    @Test
    fun printOfJsonText() {
        digitax.printer("{\"rows\":[{\"size\":\"large\",\"text\":\"Hello\",\"lf\":true}]}")
        waitFor("printout") { meter.printed.any { String(it, Charsets.ISO_8859_1).contains("Hello") } }
    }

    @Test
    fun printSpecial() {
        assertEquals(OK, reply { digitax.print_special(1, it) })  // copy of the last trip receipt
        assertEquals(listOf(0x84, 0x04, 0x01), meter.keys.takeLast(3))
    }

    @Test
    fun tariffsFromTwoFiles() {
        // Block 0 (252 bytes) followed by the end marker: a tariff file with no further blocks
        val tar = ByteArray(1500) { if (it < 252) (it % 97).toByte() else 0 }
        File(dir, "t1.pld").writeBytes(ByteArray(400) { 7 })
        File(dir, "t1.tar").writeBytes(tar)
        assertEquals(digitax.errorString, OK, reply { digitax.sendTariffs(dir.path, "t1", it) })
        assertEquals(tar.toList() + List(548) { 0.toByte() }, meter.files[TaximeterStandIn.TARIFFS]!!.toList())
        waitFor("crc") { digitax.crctar == TaximeterStandIn.crc16(meter.files[TaximeterStandIn.TARIFFS]!!) }
    }

    @Test
    fun emptyshiftWritesShiftFiles() {
        assertEquals(0, digitax.emptyShift(dir.path))
        waitFor("emptied", 30000) { digitax.emptyShiftState == 2 }
        assertTrue(File(dir, "svm05_40_ABC123_.shift").exists())
        assertTrue(server.uploads.any { it.json.contains("\"taximeterType\": \"SVM05\"") })
    }

    @Test
    fun emptyshiftBucket() {
        val before = server.uploads.size
        assertEquals(0, digitax.emptyShiftBucket(1))
        waitFor("emptied", 30000) { digitax.emptyShiftState == 2 }
        assertTrue(digitax.emptyShiftString.contains("ClearFinished"))
        assertEquals(before + 1, server.uploads.size)
    }

    @Test
    fun closeshift() {
        openShift()
        digitax.closeshift(0)
        assertTrue(digitax.errorString, !meter.shiftOpen)
        waitFor("closed") { digitax.status == -1 }
    }

    @Test
    fun disconnectJob() {
        assertEquals(OK, reply { digitax.disconnect(it) })
        waitFor("disconnected") { !digitax.taximeter.isConnected }
    }

    @Test
    fun clearerror() {
        digitax.addError("test", "something")
        digitax.clearError()
        assertEquals("", digitax.errorString)
    }

    @Test
    fun startAfterTheTaximeterHasGoneAwayRepliesError() {
        openShift()
        meter.present = false
        assertEquals(ERROR, reply { digitax.start(3, 0.0, it) })
    }

    @Test
    fun printWithBadJsonIsRefusedAndShowsInStatus() {
        assertEquals(-1, digitax.printer("{\"rows\": [ }"))
        assertTrue(digitax.errorString.contains(":printer:"))
    }
}

