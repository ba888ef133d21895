/*
 * Robolectric tests drive the digitax channel of a real MainActivity through DartSide, with a
 * TaximeterStandIn attached at MAC as the meter and one ShiftServer, shared by the whole class,
 * taking shift uploads. Before each test, connect sends the connect job, waits until status has
 * left -2 and the meter has seen GC, then points the SDK's API at the ShiftServer. Calls that
 * answer go through reply and the rest through send. Most jobs finish later, so results are polled
 * with waitFor. openShift, startTrip and stopTrip wait for status 0, 1 and 2 in turn, so they are
 * called in that order.
 */
package se.telvonor.driverapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.ParcelUuid
import com.landavik.digitax.core.DigitaxApiEnvironment
import com.landavik.digitax.core.api.digitax.DigitaxHTTPClient
import com.landavik.sdk.AndroidTaximeterDeviceFinder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.telvonor.driverapp.standin.DartSide
import se.telvonor.driverapp.standin.ShiftServer
import se.telvonor.driverapp.standin.TaximeterStandIn

/** Each job of the digitax channel, sent to MainActivity through the Flutter stand-in, against the taximeter stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaxDigitaxTest {

    /**
     * The companion's server lives for the whole class, so its uploads list grows across tests and
     * counts are taken relative to a value read first.
     */
    companion object {
        const val MAC = "00:11:22:33:44:55"
        /**
         * OK and ERROR are compared whole with assertEquals, so their spacing must match the
         * channel's replies exactly.
         */
        const val OK = "{ \"result\":\"OK\" }"
        const val ERROR = "{ \"result\":\"ERROR\" }"
        /**
         * The same key is given to the SDK's custom API environment in connect.
         */
        val server = ShiftServer("test-key")

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private lateinit var meter: TaximeterStandIn
    private lateinit var dart: DartSide
    private lateinit var digitax: taxDigitax
    private lateinit var dir: File  // MainActivity's files dir, where emptyshift and tariffs work

    /**
     * The condition never holds, so this only lets the app run for 300 ms; the false result is
     * ignored.
     */
    private fun settle() { dart.waitFor({ false }, 300) }

    /**
     * On timeout the AssertionError carries a snapshot of digitax's status, shift, driver and
     * error and the meter's commands; the default wait is 20 s.
     */
    private fun waitFor(what: String, ms: Long = 20000, condition: () -> Boolean) {
        if (!dart.waitFor(condition, ms)) throw AssertionError("timed out waiting for $what; status ${digitax.status}, shift ${digitax.shiftId}, driver ${digitax.driver}, error ${digitax.errorString}; meter ${meter.commands}")
    }

    /** Sends a call that replies and returns its reply as the old Result did: the string, or "error CODE". */
    private fun reply(method: String, vararg args: Pair<String, Any>): String? {
        // Waits up to 20 s; a missing reply fails the test at once.
        val r = dart.call("digitax", method, mapOf(*args), 20000) ?: throw AssertionError("no reply to $method")
        // A success value is cast to String, an error becomes "error" plus its code, and any other
        // kind is returned as its kind name.
        return if (r.kind == "success") r.value as String else if (r.kind == "error") "error ${r.code}" else r.kind
    }

    /** Sends a call that gives no reply. */
    private fun send(method: String, vararg args: Pair<String, Any>) = dart.send("digitax", method, mapOf(*args)) {}

    @Before
    fun connect() {
        // The meter is attached at MAC before MainActivity is built and the connect job names that
        // address.
        meter = TaximeterStandIn.attach(MAC)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
        digitax = activity.digitaxTaximeter
        dir = activity.filesDir
        // connect gives no reply, so its end is found by polling: status must leave -2 and the
        // meter must have received GC.
        send("connect", "adress" to MAC, "test" to true)
        waitFor("connect") { digitax.status != -2 && meter.commands.contains("GC") }
        // The app runs a further 300 ms before the SDK's API environment is changed.
        settle()
        // The custom URL and key are set first, then the Custom environment is selected to use
        // them.
        digitax.taximeter.setCustomApiEnvironment(server.url(), "test-key")
        digitax.taximeter.apiEnvironment = DigitaxApiEnvironment.Custom
    }

    @After
    fun disconnect() {
        // Some tests already leave the meter disconnected, so the disconnect call is made only
        // while it is still connected.
        if (digitax.taximeter.isConnected) reply("disconnect")
    }

    private fun openShift() {
        send("openshift", "driver" to "7", "vehicle" to "12")
        // openshift is sent without a reply; the shift counts as open once driver is "7" and
        // status is 0.
        waitFor("shift") { digitax.driver == "7" && digitax.status == 0 }
    }

    /**
     * Opens a shift itself, then starts a trip at the given tariff (3 by default) with amount 0.0
     * and waits for status 1.
     */
    private fun startTrip(tariff: Int = 3) {
        openShift()
        assertEquals(OK, reply("start", "tariff" to tariff, "amount" to 0.0))
        waitFor("hired") { digitax.status == 1 }
    }

    /**
     * Needs a running trip; waits for status 2 after the stop reply.
     */
    private fun stopTrip() {
        assertEquals(OK, reply("stop"))
        waitFor("stopped") { digitax.status == 2 }
    }

    @Test
    fun connectReadsTheMeter() {
        // All four commands must have reached the meter during connect; their order is not
        // checked.
        assertTrue(meter.commands.containsAll(listOf("RG", "RT", "RP", "GC")))
        waitFor("health") { digitax.taxconnected }
        // With no shift opened the driver field is an empty string.
        assertEquals("{ \"driver\": \"\" }", reply("driver"))  // no open shift
    }

    @Test
    fun openshift() {
        openShift()
        assertTrue(meter.shiftOpen)
        assertEquals("{ \"driver\": \"7\" }", reply("driver"))
    }

    @Test
    fun startWithFixedAmountShowsTheTripInStatus() {
        openShift()
        assertEquals(OK, reply("start", "tariff" to 98, "amount" to 250.0))
        // The fare shows in status in whole units and on the meter in cents: 250.0 gives 25000.
        waitFor("hired") { reply("status")!!.let { it.startsWith("{ \"status\": 1, ") && it.contains("\"fare\": 250.0, ") } }
        assertEquals(TaximeterStandIn.HIRED, meter.status)
        assertEquals(25000, meter.fareCents)
    }

    @Test
    fun change() {
        // Checked before any trip is started, so change must reply ERROR.
        assertEquals(ERROR, reply("change", "tariff" to 4, "amount" to 0.0))  // no trip
        startTrip(3)
        assertEquals(OK, reply("change", "tariff" to 4, "amount" to 0.0))
        assertEquals(4, meter.tariff)
        // The meter's tariff is set by the time the reply comes, while digitax.tariff catches up
        // later, hence the wait.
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
        // After a stop, back returns the meter to HIRED.
        assertEquals(OK, reply("back"))
        assertEquals(TaximeterStandIn.HIRED, meter.status)
    }

    @Test
    fun endWithEachPaymentType() {
        openShift()
        // Four trips run in one shift; each is started, stopped and ended with a different payment
        // id, leaving the meter FOR_HIRE and its trip number one higher, e.g. 5 before gives 6
        // after.
        for (paymentId in listOf(1, 2, 3, 5)) {
            val trip = meter.tripNumber
            assertEquals(OK, reply("start", "tariff" to 3, "amount" to 0.0))
            waitFor("hired") { digitax.status == 1 }
            stopTrip()
            assertEquals(OK, reply("end", "payment_id" to paymentId, "tip" to 0.0, "cardNumber" to "4111XXXXXXXX1111", "expiryDate" to "1228",
                "authorization" to "123456", "corporateCard" to false, "printText" to "Tack", "extraAmount" to 0.0))
            assertEquals(TaximeterStandIn.FOR_HIRE, meter.status)
            assertEquals(trip + 1, meter.tripNumber)
        }
    }

    @Test
    fun partPayment() {
        startTrip()
        // The fare is set on the meter directly: 5000 cents less a part payment of 10.0 leaves
        // 4000, and the meter goes back to HIRED.
        meter.fareCents = 5000
        stopTrip()
        assertEquals(OK, reply("part_payment", "payment_id" to 1, "amount" to 10.0, "tip" to 0.0, "cardNumber" to "", "expiryDate" to "",
            "authorization" to "", "corporateCard" to false, "printText" to ""))
        assertEquals(TaximeterStandIn.HIRED, meter.status)
        assertEquals(4000, meter.fareCents)
    }

    @Test
    fun lights() {
        assertEquals(OK, reply("lights", "light" to 1, "extra_light" to 0))
        waitFor("lights") { meter.lights.toList() == listOf<Byte>(3, 1) }  // both lights given, roof light on
    }

    @Test
    fun bookingid() {
        startTrip()
        assertEquals(OK, reply("bookingid", "bookingid" to 1234))
        waitFor("booking id") { meter.bookingId == 1234 }
    }

    @Test
    fun odometer() {
        // The reply is compared as one exact string, so its field order and the meter's odometer
        // values must match.
        assertEquals("{ \"result\":\"OK\",\"speed\":0,\"distance\":12345,\"totalDistance\":987654,\"totalDistanceHired\":456789 }",
            reply("odometer"))
    }

    @Test
    fun resetodometer() {
        assertEquals("{ \"result\":\"OK\",\"speed\":0,\"distance\":12345,\"totalDistance\":987654,\"totalDistanceHired\":456789 }",
            reply("resetodometer"))
        // The reply still holds the values read before the reset, while the meter's distance is 0
        // afterwards.
        assertEquals(0L, meter.distanceMeters)
    }

    @Test
    fun xstatus() {
        startTrip()
        assertEquals(OK, reply("xstatus"))
    }

    @Test
    fun crc() {
        reply("crc")  // answers with the values of the previous call
        // The second crc call is made only once txmtype has been filled in by the first.
        waitFor("crc") { digitax.txmtype != "" }
        // The registration number comes back padded with spaces to ten characters: "ABC123" plus
        // four.
        assertEquals("{ \"crcTar\":0,\"crcPld\":0,\"regno\":\"ABC123    \",\"txmptype\":\"SVM05\" }", reply("crc"))
    }

    @Test
    fun regno() {
        assertEquals("{ \"regno\":\"ABC123    \" }", reply("regno"))
    }

    @Test
    fun header() {
        send("header", "row1" to "Taxi Test AB", "row2" to "Testgatan 1", "row3" to "Org.nr 556677-8899")
        // The header is read back as 72 bytes of meter memory from the RECEIPT_HEADER offset,
        // decoded as ISO-8859-1, and must start with row1.
        waitFor("header") { String(meter.memory, TaximeterStandIn.RECEIPT_HEADER, 72, Charsets.ISO_8859_1).startsWith("Taxi Test AB") }
    }

    @Test
    fun printOfJsonText() {
        send("print", "text" to "{\"rows\":[{\"size\":\"large\",\"text\":\"Hello\",\"lf\":true}]}")
        waitFor("printout") { meter.printed.any { String(it, Charsets.ISO_8859_1).contains("Hello") } }
    }

    @Test
    fun printEndsWithinItsWait() {  // the SDK takes over 5 s for a print
        // printer is called directly on the test thread rather than through the channel, and must
        // return 1 even though the print takes that long.
        assertEquals(1, digitax.printer("{\"rows\":[{\"size\":\"large\",\"text\":\"Hello\",\"lf\":true}]}"))
    }

    @Test
    fun printKeepsAccentedLetters() {
        send("print", "text" to "{\"rows\":[{\"size\":\"large\",\"text\":\"Café\",\"lf\":true}]}")
        // The accented letter must reach the printer as the byte 0x84, not as é's ISO-8859-1 byte.
        waitFor("printout") { meter.printed.any { String(it, Charsets.ISO_8859_1).contains("Caf\u0084") } }
    }

    @Test
    fun printSpecial() {
        assertEquals(OK, reply("print_special", "command" to 1))  // copy of the last trip receipt
        // keys is read under the meter's lock, and only its last three entries are compared.
        waitFor("keys") { synchronized(meter) { meter.keys.takeLast(3) } == listOf(0x84, 0x04, 0x01) }
    }

    @Test
    fun tariffsFromTwoFiles() {
        // Block 0 (252 bytes) followed by the end marker: a tariff file with no further blocks
        val tar = ByteArray(1500) { if (it < 252) (it % 97).toByte() else 0 }
        // A .pld file of 400 bytes goes beside the .tar; the tariffs job names both by their
        // common name t1.
        File(dir, "t1.pld").writeBytes(ByteArray(400) { 7 })
        File(dir, "t1.tar").writeBytes(tar)
        assertEquals(digitax.errorString, OK, reply("tariffs", "name" to "t1"))
        // The meter's file holds the 1500 written bytes padded with 548 zero bytes, 2048 bytes in
        // all.
        assertEquals(tar.toList() + List(548) { 0.toByte() }, meter.files[TaximeterStandIn.TARIFFS]!!.toList())
        // crctar must equal the CRC16 of what the meter stored, padding included.
        waitFor("crc") { digitax.crctar == TaximeterStandIn.crc16(meter.files[TaximeterStandIn.TARIFFS]!!) }
    }

    @Test
    fun emptyshiftUploadsAndClearsTheShifts() {
        send("emptyshift")
        // emptyShiftState 2 marks the job done; the wait is raised to 30 s for the upload.
        waitFor("emptied", 30000) { digitax.emptyShiftState == 2 }
        // The shift is also saved in the files dir under this exact name.
        assertTrue(File(dir, "svm05_40_ABC123_.shift").exists())
        assertTrue(server.uploads.any { it.json.contains("\"taximeterType\": \"SVM05\"") })
        // Status then reports one shift whose string starts with ->40:ClearFinished/.
        assertTrue(reply("status")!!.contains("\"shift_count\": 1, \"shift_string\": \"->40:ClearFinished/"))
        val uploads = server.uploads.size
        send("emptyshift")  // the meter now reports the shift emptied
        waitFor("emptied again", 30000) { digitax.emptyShiftState == 2 }
        // The second emptyshift must upload nothing, so the count is unchanged.
        assertEquals(uploads, server.uploads.size)
    }

    @Test
    fun emptyshiftBucket() {
        // The count is taken first because the shared server keeps uploads from earlier tests.
        val before = server.uploads.size
        send("emptyshift_bucket", "bucket" to 1)
        waitFor("emptied", 30000) { digitax.emptyShiftState == 2 }
        assertTrue(digitax.emptyShiftString.contains("ClearFinished"))
        // Bucket 1 must give exactly one upload.
        assertEquals(before + 1, server.uploads.size)
    }

    @Test
    fun shiftServerRefusalWithAnEmptyBodyGivesItsStatus() {
        // Port 0 lets the system pick a free port, read back from refusing.address.port.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 makes HttpServer send the status with no body.
        refusing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }  // no body
        refusing.start()
        try {
            // postJSON is given no headers and the body "{}"; its result must still carry the 503
            // code.
            assertEquals(503, runBlocking { DigitaxHTTPClient().postJSON(URL("http://127.0.0.1:${refusing.address.port}/api/v1/shift"), mapOf(), "{}") }.code)
        } finally { refusing.stop(0) }
    }

    @Test
    fun deviceFinderFindsTheMeterOnEachSearchAndBindsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")))
        // The one device at MAC is made the only bonded device.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The scope runs on Dispatchers.Default and is cancelled in finally, so none of its
        // coroutines outlives the test.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val finder = AndroidTaximeterDeviceFinder(Robolectric.buildActivity(Activity::class.java).setup().get(), scope)
            finder.registerDiscoveryBroadcastReceiver()
            // Two rounds check that a second search finds and binds the same device again.
            repeat(2) {
                // toList returns only once the found-device channel is closed.
                val found = scope.async { finder.foundDeviceChannel.toList() }
                scope.launch { while (!adapter.isDiscovering) delay(10); adapter.cancelDiscovery() }  // the discovery ends
                assertTrue(runBlocking { finder.startDeviceSearch() })
                val devices = runBlocking { found.await() }
                // The found address is the MAC prefixed with "bt:".
                assertEquals(listOf("bt:$MAC"), devices.map { it.address })
                assertTrue(runBlocking { finder.tryBind(devices.single()) })
            }
        } finally { scope.cancel() }
    }

    @Test
    fun openshiftAndCloseshiftAreAnswered() {
        // Both shift jobs must answer with success and a null value, shown in the Reply's string
        // form.
        assertEquals("success null", "${dart.call("digitax", "openshift", mapOf("driver" to "7", "vehicle" to "12"), 20000)}")
        waitFor("shift") { digitax.driver == "7" && digitax.status == 0 }
        assertEquals("success null", "${dart.call("digitax", "closeshift", mapOf<String, Any>(), 20000)}")
        waitFor("closed") { !meter.shiftOpen }
    }

    @Test
    fun closeshift() {
        openShift()
        send("closeshift")
        // status -1 marks the shift closed.
        waitFor("closed") { digitax.status == -1 }
        assertTrue(digitax.errorString, !meter.shiftOpen)
    }

    @Test
    fun closeshiftRefusedDuringATripClosesTheShiftAfterTheTrip() {
        startTrip()
        send("closeshift")
        // The refusal shows up only in errorString, under "closeshift:", and the shift stays open.
        waitFor("refusal") { digitax.errorString.contains("closeshift:") }
        assertTrue(meter.shiftOpen)
        stopTrip()
        assertEquals(OK, reply("end", "payment_id" to 1, "tip" to 0.0, "cardNumber" to "", "expiryDate" to "",
            "authorization" to "", "corporateCard" to false, "printText" to "", "extraAmount" to 0.0))
        waitFor("for hire") { digitax.status == 0 }
        dart.waitFor({ false }, 3000)  // the SDK polls the meter status every 2 s
        send("closeshift")
        // Once the trip has ended, the same closeshift job closes the shift.
        waitFor("closed") { !meter.shiftOpen }
    }

    @Test
    fun disconnectJob() {
        assertEquals(OK, reply("disconnect"))
        waitFor("disconnected") { !digitax.taximeter.isConnected }
    }

    @Test
    fun clearerror() {
        digitax.addError("test", "something")
        send("clearerror")
        // Checked right after send, with no waitFor.
        assertEquals("", digitax.errorString)
    }

    @Test
    fun startAfterTheTaximeterHasGoneAwayRepliesError() {
        openShift()
        // With the meter gone, the start is answered with ERROR.
        meter.present = false
        assertEquals(ERROR, reply("start", "tariff" to 3, "amount" to 0.0))
    }

    @Test
    fun printWithBadJsonIsRefusedAndShowsInStatus() {
        send("print", "text" to "{\"rows\": [ }")  // its -1 is not sent back on the channel
        // Checked right after send, with no waitFor.
        assertTrue(digitax.errorString.contains(":printer:"))
    }
}

