package se.telvonor.driverapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.landavik.digitax.core.DigitaxApiEnvironment
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import java.util.UUID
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
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        meter = TaximeterStandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        meter.start()

        digitax = taxDigitax()
        digitax.connect(MAC, true, app)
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
    fun stopAndBack() {
        startTrip()
        stopTrip()
        assertEquals(TaximeterStandIn.STOPPED, meter.status)
        assertEquals(OK, reply { digitax.resume(it) })
        assertEquals(TaximeterStandIn.HIRED, meter.status)
    }
}

