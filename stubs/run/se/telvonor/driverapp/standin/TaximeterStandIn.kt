// Plain stand-in of the taximeter (a device on Bluetooth RFCOMM): it reads the phone's framed
// requests from the socket's output, ACKs or NAKs each frame, and answers the requests the
// digitax jobs send, from a small meter state (shift, for hire/hired/stopped, tariff, fare,
// odometer, files, memory) that those requests change. Written from the SDK's callers and message
// layouts; it answers as an SVM05 meter.
package se.telvonor.driverapp.standin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TaximeterStandIn(private val fromPhone: InputStream, private val toPhone: OutputStream) {

    // Meter state
    @Volatile var present = true
    var vehicleId = "ABC123"
    var shiftOpen = false
    var shiftId = 41
    var driverId = 0
    var status = FOR_HIRE
    var tariff = 0
    var fareCents = 0
    var extraCents = 0
    var tipCents = 0
    var tripNumber = 17
    var lastTripFareCents = 0
    var distanceMeters = 12345L
    var totalMeters = 987654L
    var hiredMeters = 456789L
    @Volatile var bookingId = 0
    @Volatile var lights = byteArrayOf(0, 0)
    var paying = false
    var pressesToResume = 0
    val keys = mutableListOf<Int>()
    val printed = mutableListOf<ByteArray>()
    var printBuffer: ByteArray? = null
    val files = mutableMapOf<Int, ByteArray>()
    val memory = ByteArray(65536)
    var pointer = 0
    val shiftBuckets = IntArray(12).also { it[0] = 40 }
    val emptiedBuckets = ByteArray(12)
    val commands = mutableListOf<String>()

    private var setupMode = false
    private var fileType = 0

    init {
        // Transporter header in the meter's memory: name, address, city, organisation id, phone
        val header = listOf("Taxi Test AB", "Testgatan 1", "Teststad", "Org.nr 556677-8899", "010-123456")
            .joinToString("") { it.padEnd(24) }.toByteArray(Charsets.ISO_8859_1)
        header.copyInto(memory, TRANSPORTER_HEADER)
        files[TAXIMETER_ID_FILE] = le(4711, 4)
    }

    fun start(): Thread = Thread({ run() }, "taximeter-stand-in").apply { isDaemon = true; start() }

    private fun run() {
        val frame = ByteArrayOutputStream()
        var packets = mutableListOf<Packet>()
        var inFrame = false
        while (true) {
            val b = try { fromPhone.read() } catch (e: Exception) { return }
            if (b < 0) return
            // While the meter is not present, each byte is read and dropped. The app's writes
            // still go through and only the answers stop, and the socket stays open. A link to a
            // device that has really gone breaks instead.
            if (!present) continue
            when (b) {
                SOH -> packets = mutableListOf()
                STX -> { frame.reset(); inFrame = true }
                ETX -> {
                    inFrame = false
                    val p = decode(frame.toByteArray())
                    if (p == null) write(byteArrayOf(NAK.toByte())) else { write(byteArrayOf(ACK.toByte())); packets.add(p) }
                }
                EOT -> if (packets.isNotEmpty()) {
                    val command = packets[0].command
                    val body = packets.flatMap { it.body.toList() }.toByteArray()
                    synchronized(this) { commands.add(command) }
                    handle(command, body)
                    packets = mutableListOf()
                }
                ACK, NAK -> {}
                else -> if (inFrame) frame.write(b)
            }
        }
    }

    class Packet(val command: String, val number: Int, val body: ByteArray)

    // Frame: ASCII hex of source (2, LE), destination (2, LE), command (2), packet number, body,
    // then the LRC over everything from STX, as hex; STX and ETX around it.
    private fun decode(hex: ByteArray): Packet? {
        if (hex.size < 16 || hex.size % 2 != 0) return null
        val lrc = lrc(byteArrayOf(STX.toByte()) + hex.copyOf(hex.size - 2))
        val bytes = unhex(hex) ?: return null
        if (bytes.last() != lrc) return null
        val command = String(byteArrayOf(bytes[4], bytes[5]), Charsets.ISO_8859_1)
        return Packet(command, bytes[6].toInt(), bytes.copyOfRange(7, bytes.size - 1))
    }

    private fun frame(command: String, number: Int, body: ByteArray): ByteArray {
        val raw = le(TAXIMETER, 2) + le(MDT, 2) + command.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(number.toByte()) + body
        val text = byteArrayOf(STX.toByte()) + hex(raw)
        return text + hex(byteArrayOf(lrc(text))) + byteArrayOf(ETX.toByte())
    }

    fun reply(command: String, body: ByteArray = ByteArray(0)) {
        val out = ByteArrayOutputStream()
        out.write(SOH)
        body.toList().chunked(261).ifEmpty { listOf(emptyList()) }.forEachIndexed { i, part ->
            out.write(frame(command, i % 8, part.toByteArray()))
        }
        out.write(EOT)
        write(out.toByteArray())
    }

    private fun write(bytes: ByteArray) = synchronized(toPhone) { toPhone.write(bytes); toPhone.flush() }

    private fun handle(command: String, body: ByteArray) {
        when (command) {
            "RG" -> reply("SG", generalInformation())
            "RT" -> reply("ST", lastTrip())
            "XS" -> if (shiftOpen) reply("ID", openedShift())
            "RP" -> reply("PR")
            "RM" -> reply("SM", byteArrayOf(meterState().toByte()))
            "RB" -> if (body.isNotEmpty() && body[0].toInt() == 3) reply("SN", meterStatusDetails()) else reply("SB", meterStatus())
            "GC" -> reply("TC", checksums())
            "OQ" -> {
                val counters = le(distanceMeters.toInt(), 4) + le(0, 2) + le(0, 2) + le(totalMeters.toInt(), 4) + le(hiredMeters.toInt(), 4)
                if (body.isNotEmpty() && body[0].toInt() == 1) distanceMeters = 0
                reply("RQ", counters)
            }
            "OT" -> { shiftOpen = true; shiftId++; driverId = String(body, Charsets.ISO_8859_1).trim().toIntOrNull() ?: 0 }
            // A closed shift goes to the bucket after the newest one, not yet emptied (SV 0x0A marks it emptied)
            "CS" -> if (status == FOR_HIRE) {
                shiftOpen = false
                val bucket = (shiftBuckets.indexOf(shiftBuckets.max()) + 1) % shiftBuckets.size
                shiftBuckets[bucket] = shiftId; emptiedBuckets[bucket] = 0
            }
            "RS" -> reply("SS", shiftDetails())
            "G1" -> {}
            "FF" -> { fareCents = String(body, Charsets.ISO_8859_1).trim().toInt(); status = HIRED }
            "BT" -> {
                tariff = body[0].toInt()
                if (status != HIRED) fareCents = u32(body, 1)
                status = HIRED
            }
            "KP" -> key(body[0].toInt() and 0xFF)
            "TL" -> lights = body.copyOf(2)
            "SV" -> swedish(body)
            "XD" -> files[body[0].toInt()]?.let { reply("SD", it) }
            "SE" -> setupMode = true
            "SF" -> setupMode = false
            "SI" -> fileType = body[0].toInt()
            "SD" -> if (setupMode) fileData(body) else printBuffer = body.copyOfRange(2, body.size)
            "SP" -> printBuffer?.let { synchronized(this) { printed.add(it) } }
            "SR" -> printBuffer = null
            "P2" -> synchronized(this) { printed.add("last trip $tripNumber".toByteArray()) }
            "IP" -> pointer = u24(body, 0)
            "RD" -> body.copyInto(memory, pointer)
            "SX" -> reply("RD", memory.copyOfRange(pointer, pointer + u16(body, 0)))
        }
    }

    private fun key(key: Int) {
        synchronized(this) { keys.add(key) }
        when {
            pressesToResume > 0 && (key == K4 || key == OP) -> {
                pressesToResume--
                if (pressesToResume == 0) { status = HIRED; paying = false }
            }
            status == HIRED && key == OP -> status = STOPPED
            status == STOPPED && key == LONG + K4 -> { status = HIRED; paying = false }
            status == STOPPED && key == K4 -> paying = true
            status == STOPPED && paying && key == OP -> endTrip()
        }
    }

    private fun endTrip() {
        tripNumber++
        lastTripFareCents = fareCents
        // Each finished trip adds a fixed 4200 m to the trip distance, with nothing counted while
        // hired. totalMeters and hiredMeters never change, where a meter counts the distance as it
        // is driven.
        distanceMeters += 4200
        status = FOR_HIRE; paying = false
        fareCents = 0; extraCents = 0; tipCents = 0; tariff = 0
    }

    private fun swedish(body: ByteArray) {
        when (body[0].toInt()) {
            0x05 -> bookingId = u32(body, 1)
            0x09 -> reply("SQ", shiftReport(shiftBuckets[body[1] - 1]))
            0x0A -> emptiedBuckets[body[1] - 1] = 1
            0x0B -> reply("SZ", emptiedBuckets.copyOf())
            0x0D -> { fareCents -= u32(body, 1); pressesToResume = 2 }
            0x11 -> reply("SO", shiftBuckets.fold(ByteArray(0)) { acc, id -> acc + le(id, 4) })
        }
    }

    private fun fileData(body: ByteArray) {
        if (fileType == TARIFFS) {
            val data = body.copyOf(body.size - 2)
            if (crc16(data) != u16(body, body.size - 2)) { reply("XE", byteArrayOf(4)); return }
            files[TARIFFS] = data
        } else {
            files[fileType] = body
        }
    }

    private fun meterState() = status

    // SG: general information, 98 bytes
    private fun generalInformation(): ByteArray =
        ascii(vehicleId, 10) + le(driverId, 4) + byteArrayOf(meterState().toByte(), 0, 1, 1, 1) + le(0, 2) +
            byteArrayOf(5, 0, 3) + ByteArray(6) + ascii("SVM05", 5) + ascii("2023-01-01 12:00", 17) +
            byteArrayOf(0) + ByteArray(4) + le(1000, 4) + byteArrayOf(4, 0, 0) + le(crc16(files[TARIFFS] ?: ByteArray(0)), 2) +
            le(0, 3) + byteArrayOf(0, 0, 0) + ascii("SVM05 stand-in", 26)

    // ST: last completed trip
    private fun lastTrip(): ByteArray =
        ascii(vehicleId, 10) + ascii("17122026", 8) + digits(driverId, 8) + digits(tripNumber, 6) +
            digits(lastTripFareCents, 8) + digits(0, 8) + digits(0, 4) + ascii("0800", 4) + ascii("0815", 4) +
            digits(42, 5) + digits(42, 5) + ascii("0", 1) + ascii("0", 1) + ascii("", 20) + ascii("", 4) +
            ascii("", 8) + digits(0, 4) + digits(0, 3)

    /**
     * This record carries a fixed date and start time, as do the trip, shift and status records
     * near it. They are not taken from the clock or from when the shift was opened.
     */
    private fun openedShift(): ByteArray =
        digits(shiftId, 4) + ascii(vehicleId, 10) + digits(driverId, 8) + ascii("17122026", 8) + ascii("0700", 4)

    private fun shiftDetails(): ByteArray =
        digits(shiftId, 4) + ascii(vehicleId, 10) + digits(driverId, 8) + ascii("17122026", 8) + ascii("0700", 4) +
            ascii("17122026", 8) + ascii("1500", 4) +
            listOf(6, 7, 6, 6, 6, 6, 5, 9, 9, 9, 9, 9, 6, 7, 6, 6, 6, 6, 5, 9, 9, 9, 9, 9).fold(ByteArray(0)) { acc, n -> acc + digits(0, n) }

    // SB: status, counting mode, sensor (one digit each), tariff, fare, extra, tip
    private fun meterStatus(): ByteArray =
        digits(meterState(), 1) + digits(1, 1) + digits(0, 1) + byteArrayOf(tariff.toByte()) +
            digits(fareCents, 8) + digits(extraCents, 8) + digits(tipCents, 8)

    // SN: detailed status
    private fun meterStatusDetails(): ByteArray =
        byteArrayOf(2) + digits(meterState(), 1) + digits(1, 1) + digits(0, 1) + byteArrayOf((48 + tariff).toByte()) +
            le(fareCents, 4) + le(extraCents, 4) + le(4200, 4) + le(60, 4) + le(0, 4) + le((totalMeters / 1000).toInt(), 4) +
            le((hiredMeters / 1000).toInt(), 4) + le(tripNumber, 4) + le(0, 4) + le(0, 4) +
            byteArrayOf(15, 8, 12, 17) + le(2026, 2) + byteArrayOf(0, 0) + le(tipCents, 4) + byteArrayOf(0) + ByteArray(48) +
            le(0, 4) + le(driverId, 4) + le(shiftId, 2) + le(tripNumber + 1, 2) + byteArrayOf(0, 0)

    private fun checksums(): ByteArray =
        byteArrayOf(0x0F) + le(0, 2) + le(crc16(files[TARIFFS] ?: ByteArray(0)), 2) + le(0, 2) + le(0, 2) + le(0, 2) +
            le(crc16(files[PROGDATES] ?: ByteArray(0)), 2) + le(0, 2) + le(0, 2)

    // SQ: an SVM05 shift report without trips: a 545-byte header and its CRC
    private fun shiftReport(id: Int): ByteArray {
        val h = ByteArray(545)
        le(driverId, 4).copyInto(h, 11)
        le(id, 4).copyInto(h, 15)
        le(3, 4).copyInto(h, 27)
        le(3, 4).copyInto(h, 31)
        ascii(vehicleId, 10).copyInto(h, 173)
        ascii("SVM05", 5).copyInto(h, 351)
        return h + le(crc16(h), 2)
    }

    companion object {
        /**
         * Under Robolectric: enables the Bluetooth adapter, makes a bonded Classic device at mac,
         * and starts a stand-in on the streams of the RFCOMM socket that device hands out. Call it
         * before taxDigitax is created.
         */
        fun attach(mac: String): TaximeterStandIn {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(mac)
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
            return TaximeterStandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder).also { it.start() }
        }

        const val SOH = 0x01; const val STX = 0x02; const val ETX = 0x03; const val EOT = 0x04
        const val ACK = 0x06; const val NAK = 0x15
        const val TAXIMETER = 0x0001; const val MDT = 0x0002
        const val FOR_HIRE = 1; const val HIRED = 2; const val STOPPED = 3
        const val OP = 0x01; const val K4 = 0x02; const val LONG = 0x80
        const val TARIFFS = 0x01; const val PROGDATES = 0x02; const val TAXIMETER_ID_FILE = 0x17
        const val TRANSPORTER_HEADER = 35220; const val RECEIPT_HEADER = 36382

        fun le(value: Int, n: Int) = ByteArray(n) { (value shr (8 * it)).toByte() }
        fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
        fun u24(b: ByteArray, at: Int) = u16(b, at) or ((b[at + 2].toInt() and 0xFF) shl 16)
        fun u32(b: ByteArray, at: Int) = u24(b, at) or ((b[at + 3].toInt() and 0xFF) shl 24)
        fun ascii(s: String, n: Int) = s.padEnd(n).take(n).toByteArray(Charsets.ISO_8859_1)
        fun digits(v: Int, n: Int) = v.toString().padStart(n, '0').takeLast(n).toByteArray(Charsets.ISO_8859_1)
        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }.toByteArray(Charsets.ISO_8859_1)
        fun unhex(h: ByteArray): ByteArray? = try {
            ByteArray(h.size / 2) { String(h, it * 2, 2, Charsets.ISO_8859_1).toInt(16).toByte() }
        } catch (e: NumberFormatException) { null }

        fun lrc(b: ByteArray): Byte {
            var lrc = 0
            b.forEachIndexed { i, x -> lrc = (lrc + (x.toInt() and 0xFF)) xor (i + 1) }
            return lrc.toByte()
        }

        // CRC-16/XMODEM
        fun crc16(data: ByteArray): Int {
            var crc = 0
            for (x in data) {
                crc = crc xor ((x.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return crc
        }
    }
}
