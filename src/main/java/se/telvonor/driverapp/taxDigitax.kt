/*
 * Bridges a Bluetooth taximeter SDK to a Flutter MethodChannel and mirrors the meter's state into
 * public fields such as status, amount, tariff, driver, shiftId and errorString, which callers can
 * poll. connect returns at once and runs _connect in the background. _connect builds the
 * LandavikTaximeter and starts listener coroutines on its connection, health, trip, shift and
 * alarm streams, and these listeners keep overwriting the mirrored fields. Command methods block
 * the calling thread with runBlocking around SDK calls, often bounded by withTimeout, then answer
 * the MethodChannel result with a small JSON string holding "OK" or "ERROR" and return an int
 * code. Most public methods return -1 straight away when Bluetooth was off at construction, and
 * failures are collected in errorString rather than thrown.
 */
package se.telvonor.driverapp

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.printer.PrintContent
import com.landavik.sdk.LandavikTaximeter
import com.landavik.sdk.Taximeter
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import org.json.JSONException
import org.json.JSONObject
import com.landavik.digitax.core.service.ShiftService
import kotlin.jvm.internal.Ref
import android.annotation.SuppressLint
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.service.TripService
import com.landavik.digitax.core.service.VehicleService

/**
 * One instance holds one taximeter session. Its public fields are written both by listener
 * coroutines on GlobalScope and by the command methods, so a read gives whichever value was
 * written last.
 */
@SuppressLint("CheckResult")
class taxDigitax {
    /**
     * Reported by getCRC as crcTar and crcPld. This class only reads these two fields.
     */
    var crctar:Int=0
    var crcpld:Int=0
    /**
     * Assigned only in _connect. Reading it earlier throws UninitializedPropertyAccessException,
     * which is why connected() and emptyShift check isInitialized first.
     */
    internal lateinit var taximeter: LandavikTaximeter
    /**
     * Set from getActiveShift in _connect and replaced by the results of openShift and closeShift.
     */
    private var shift: Shift? = null
    /**
     * Holds -1 when the shift listener sees no open shift and 0 after _closeshift. Otherwise it
     * holds the id of the active shift read during connect.
     */
    var shiftId:Number=-1
    /**
     * connect selects apikey_dev when bTest is true and apikey_prod otherwise.
     */
    private var apikey_dev :String = "YOUR_DEV_API_KEY"
    private var apikey_prod  :String= "YOUR_PROD_API_KEY"
    var regno:String=""
    var txmtype:String=""
    /**
     * Must be set before _connect runs, because _connect passes it to the LandavikTaximeter
     * constructor.
     */
    private var apikey:String = ""
    var amount:Double=0.0
    var tariff:Number=-1
    var countingMode:Number=0
    var driver:String = ""
    /**
     * Status codes: -2 while connecting, -99 after a failed start, -1 with no open shift, 0 when
     * idle, 99 during an alarm. Otherwise it holds the ordinal of the active trip's meter status.
     */
    var status:Number = -2
    /**
     * Saved when an alarm starts and copied back into status when the alarm ends.
     */
    var beforeAlarmStatus:Number = 0
    /**
     * Follows bluetoothSocketResponsive from the latest non-null health report.
     */
    var taxconnected:Boolean = false
    /**
     * 0 until an empty run is requested, 1 once started, 2 when the background work ends (also
     * after errors), 3 when the taximeter does not support it.
     */
    var emptyShiftState:Number=0
    var emptyShiftCount:Number=0
    var emptyShiftString:String=""
    /**
     * Entries look like "HH:mm:label:message" and are joined with "::". It is cleared by connect,
     * clearError, a connected event and a healthy report.
     */
    var errorString:String=""
    private var btEnabled = false
    /**
     * Base wait in milliseconds. start waits timeout+2000, lights waits timeout and part_payment
     * waits timeout*6, which is 30000 ms at the default.
     */
    internal var timeout:Long= 5000

    /**
     * The adapter is checked once, so btEnabled does not change if Bluetooth is switched on later.
     * Without a Bluetooth adapter the lookup yields null, and assigning it to the non-null type
     * throws, which is caught below.
     */
    init{
        try {
            val defaultAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (!defaultAdapter.isEnabled()) {
                printlog("Bluetooth not enabled!")
            } else {
                btEnabled = true
            }
        }
        catch(e:Exception)
        {
            addError("init",e.message)
        }
    }

    @DelicateCoroutinesApi
    fun addError(label:String,message:String?){
        // A null message is neither logged nor stored.
        if (message != null) {printlog(message)}
        if (message != null) {
            if(errorString.length>0)
            {
                errorString+="::"
            }
            // Example: at 14:05, addError("connect", "timeout") appends "14:05:connect:timeout",
            // preceded by "::" if errorString already holds text.
            errorString+=LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))+":"+label+":"+message
        }
    }
    @DelicateCoroutinesApi
    fun clearError(){
        printlog("clearError")
        errorString=""
    }
    /**
     * Returns -1 when Bluetooth is off and 1 otherwise. The 1 comes before any connection attempt,
     * so success or failure only shows later in status and errorString.
     */
    fun connect(
            mac: String,
            bTest:Boolean,
            context: Context
    ) : Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        printlog("Start real connect()!")
        errorString=""
        // Set before the launch below, because _connect reads apikey when it creates the
        // taximeter.
        apikey = if(bTest){apikey_dev}else{apikey_prod}
        if(bTest)
        {
            printlog("DEV MODE")
        } else{
            printlog("PROD MODE")
        }
        // Connect in the background so that the caller returns at once
        GlobalScope.launch {
            _connect(mac,bTest,context)
        }
        printlog("connect() Done!")
        return 1
    }

    @DelicateCoroutinesApi
    private suspend fun _connect(
            mac: String,
            bTest:Boolean,
            context: Context
    ) : Any {
        val t0 = System.currentTimeMillis()

        try {
            printlog("1. Init taximeter, connectChannel and healthChannel")
            // A new instance is created on every call. Because the property is assigned here, the
            // isInitialized test below always passes, and the early return depends only on
            // isConnected of this new instance.
            taximeter = LandavikTaximeter(apikey, bTest)
            printlog("Start connect()!")
            if(this::taximeter.isInitialized && isConnected()){
                printlog("Taximeter not initialized or connected")
                return 0
            }
            // The connection and health listeners are launched before taximeter.start is called.
            GlobalScope.launch { // launch a new coroutine and continue
                _connectChannel()
            }
            GlobalScope.launch { // launch a new coroutine and continue
                _healthChannel()
            }
            // -2 marks the attempt in progress. It becomes 0 on success or -99 when start throws
            // one of the two exceptions handled below.
            status = -2
            printlog("2. Init taximeter, connectChannel and healthChannel - DONE")
            printlog("3. Connect to taximeter")
            // Only IOException and ConnectException are handled here. Any other exception goes to
            // the outer catch and skips the shift and checksum steps.
            try {
                taximeter.start(context,mac)
            }catch (e: IOException) {
                status = -99
                e.printStackTrace()
                addError("connect", e.message)
            } catch (e: Taximeter.ConnectException) {
                status = -99
                e.printStackTrace()
                addError("connect", e.message)
            }
            printlog("3. Connect to taximeter - DONE")
            printlog("3.1 Taximeter started: "+isConnected())
            if(isConnected()) {
                printlog("4. Get active shift")
                // When a shift is already open on the meter, shiftId and driver are taken from it.
                // Otherwise they keep their previous values.
                shift = taximeter.getActiveShift()
                printlog("5. Get active shift - DONE")
                shift?.let {//open shift
                    shiftId = it.id
                    driver = it.driverID.toString()
                }
                printlog("6. Get CRC")
                // The checksum is only logged here. crctar and crcpld are not updated.
                val checksum = taximeter.digitaxExtension.getTariffsChecksum()
                printlog("7. Get CRC: " + checksum + " - DONE")
                status = 0
                amount = 0.0
                tariff = 0
                println("connect: " + (System.currentTimeMillis() - t0) + " ms")
            }
        } catch(e:Exception){
            addError("connect",e.message)
        }

        // Runs even after an exception above, so the trip, shift and alarm listeners start
        // whenever the meter reports a connection.
        if(isConnected()) {
            printlog("8. Init initTripChannel and initShiftChannel")
            GlobalScope.launch { // launch a new coroutine and continue
                _initTripChannel()
            }
            GlobalScope.launch { // launch a new coroutine and continue
                _initShiftChannel()
            }
            GlobalScope.launch { // launch a new coroutine and continue
                _alarmChannel()
            }
            printlog("9. Init initTripChannel and initShiftChannel - DONE")
        }
        printlog("10. connect - DONE")
        return 1
    }

    @DelicateCoroutinesApi
    private suspend fun _alarmChannel() {
        printlog("Start listening to alarmChannel...")
        // Example: with status 2, a true alarm saves 2 and shows 99. The following false restores
        // 2.
        taximeter.alarmFlow.collect() { alarm ->
            if (alarm) {
                beforeAlarmStatus = status
                status = 99
            } else {
                status = beforeAlarmStatus
            }

            println("Alarm: " + alarm)
        }
    }

    @DelicateCoroutinesApi
    private suspend fun _connectChannel() {
        printlog("Start listening to connectChannel...")
        // The loop ends only when the SDK closes connectedChannel. After that, connection changes
        // are no longer logged.
        for (connected in taximeter.connectedChannel) {
            if (connected) {
                // Clearing first leaves "Connected to taximeter" as the only stored entry.
                errorString=""
                addError("connectChannel", "Connected to taximeter")
            } else {
                addError("connectChannel", "Disconnected from taximeter")
            }
        }
        printlog("Done listening to connectChannel...")
    }

    @DelicateCoroutinesApi
    private suspend fun _healthChannel() {
        printlog("Start listening to healthChannel...")
        // Null reports are skipped. A responsive report wipes every accumulated error, not only
        // health errors.
        for (health in taximeter.healthChannel) {
            health?.let {
                if(it.bluetoothSocketResponsive) {
                    errorString=""
                    taxconnected=true
                } else {
                    addError("connectChannel", "Health Problem")
                    taxconnected=false
                }
            }
        }
        printlog("Done listening to connectChannel...")
    }

    @DelicateCoroutinesApi
    private suspend fun _initTripChannel()
    {
        printlog("Start listening to activeTripChannel...")
        val activeTripChannel: ReceiveChannel<ActiveTrip?> = taximeter.activeTripChannel
        // Each emitted trip replaces amount, status and tariff. A null trip means no trip is
        // running, so the fields go back to idle.
        for (trip in activeTripChannel) {
            try {
                if (trip == null) {
                    printlog("Start activeTrip is null...")
                    amount = 0.0
                    status = 0
                    tariff = 0
                } else {
                    amount = trip.meter.farePrice.amount.toDouble()
                    // status and countingMode store enum ordinals, so their numbers follow the
                    // declaration order of the SDK enums. A missing tariff reads as 0.
                    status = trip.meter.status.ordinal
                    tariff = trip.meter.tariff?.value ?: 0
                    countingMode = trip.meter.countingMode.ordinal
                }
            } catch(e: NullPointerException) {
                addError("initTripChannel",e.message)
            }

        }
        printlog("Done listening to activeTripChannel...")
    }

    @DelicateCoroutinesApi
    private suspend fun _initShiftChannel() {
        printlog("Start listening to activeShiftChannel...")
        val activeShiftChannel: ReceiveChannel<Shift?> = taximeter.activeShiftChannel
        for (shift in activeShiftChannel) {
            // Every shift event overwrites driver. The block further down then resets all mirrored
            // fields when the shift has no id.
            driver=shift?.driverID.toString()
            if(driver==null) {
                driver=""
            } else {
                status = 0
            }
            printlog("Shift: "+shift?.id+", Driver: "+driver+", Status: "+status)
            // No shift id means no open shift
            if(shift?.id==null) {
                // Leaves the between-shifts values that callers see: status -1, tariff -1, shiftId
                // -1, and empty driver and regno.
                amount = 0.0
                status = -1
                tariff = -1
                shiftId = -1
                driver = ""
                regno = ""
            }
        }
        printlog("Done listening to activeShiftChannel...")
    }

    @DelicateCoroutinesApi
    fun disconnect(result: MethodChannel.Result) : Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        // A mutable int box, starting at 0, that the called block fills with its result code.
        val ret = Ref.IntRef()
        printlog("_disconnect")
        val t0 = System.currentTimeMillis()
        runBlocking{
            // Nothing awaits this, but runBlocking returns only after disconnectBlock completes.
            this.async { disconnectBlock(this@taxDigitax, ret) }
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("disconnect: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    private fun isConnected(): Boolean {
        if(!taximeter.isConnected){printlog("Not connected")}
        return taximeter.isConnected
    }

    /**
     * Returns 1 whether or not the meter is connected or the shift opened. An open failure only
     * appears in errorString, and status becomes 0 only on success.
     */
    suspend fun _openshift(vehicle:Int,driver:Int):Any {
        if(!connected()){return 1}

try {
    shift = taximeter.openShift(vehicle, driver)
    printlog("openShift: "+shift)
    status = 0
}catch(e: ShiftService.OpenShiftException){
    addError("openshift",e.message)
}
        return 1
    }

    @DelicateCoroutinesApi
    fun openshift(vehicle:Int,driver:Int):Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        runBlocking{
            val deferred:Deferred<Any> =
                    this.async { _openshift(vehicle, driver) }
            deferred.await()
        }
        return 0
    }

    @DelicateCoroutinesApi
    suspend fun _closeshift(breaktime:Int):Any {
        if(!connected()){return 1}
        try {
            driver = ""
            status = -1
            amount = 0.0
            tariff = 0
            shiftId = 0
            shift = taximeter.closeShift(breaktime)
        }catch(e: ShiftService.CloseShiftException){
            addError("closeshift",e.message)
        }
        return 1
    }
    @DelicateCoroutinesApi
    fun closeshift(breaktime:Int):Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        runBlocking{
            val deferred:Deferred<Any> =
                    this.async { _closeshift(breaktime) }
            deferred.await()
        }
        return 0

    }

    @DelicateCoroutinesApi
    fun start(tariff:Int,new_amount:Double,result: MethodChannel.Result):Any {
        // Filled by startTripJob. -1 there counts as a failure below.
        val startRet = Ref.IntRef()
        var ret = 0
        printlog("start $tariff, $new_amount")
        if (!btEnabled) {
            println("BT Not enabled")
            ret=-1
        }
        if (!connected()) {ret=-1}
        // With ret already -1, no trip is attempted and the reply is ERROR.
        if(ret==0) { // Connected
           runBlocking {
                val deferred: Deferred<Any?> = this.async { startTripJob(new_amount, tariff, startRet) }
                if (!deferred.isCompleted) {
                try {
                    // With the default timeout of 5000 ms, the wait is limited to 7000 ms. The
                    // limit only stops the await. runBlocking still waits for its async child,
                    // startTripJob, to finish before returning.
                    withTimeout(timeout+2000) {
                        deferred.await()
                    }
                } catch (e: TimeoutCancellationException) {
                    addError("start",e.message)
                    ret=-1
                }
                }
            }
            // Read after runBlocking, so startTripJob has finished and its code is final.
            if (startRet.element == -1) ret = -1
        }
        val s: String
        // A failure resets status and amount and then sets ret to 0, so start returns 0 both ways.
        // Only the reply distinguishes them, e.g. {"result":"ERROR"}.
        if(ret==-1){status=0;amount=0.0;ret=0;s="ERROR"} else {s="OK"}
        result.success("{ \"result\":\""+s+"\" }")
        printlog("start done!")
        return ret
    }

    @DelicateCoroutinesApi
    fun change(result: MethodChannel.Result,new_tariff:Int, new_amount:Double):Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        printlog("change $tariff, $new_amount")
        val ret = Ref.IntRef()
        val t0 = System.currentTimeMillis()
        runBlocking {
            changeAsyncScope(this, new_tariff, new_amount, this@taxDigitax, ret)
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("change: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun lights(result: MethodChannel.Result,light:Int, extra_light:Int):Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        var lightB = false
        var extra_lightB = false
        if(light>0){lightB = true}
        if(extra_light>0){extra_lightB = true}
        printlog("light: $lightB, $extra_lightB")
        var ret = 0
        val t0 = System.currentTimeMillis()
        runBlocking {
            // Calls the private overload, which returns -1 only when its wait times out.
            ret = lights(lightB,extra_lightB)
        }
        result.success("{ \"result\":\""+(if(ret==-1) "ERROR" else "OK")+"\" }")
        printlog("lights: "+(System.currentTimeMillis()-t0)+" ms")
        return ret
    }

    @DelicateCoroutinesApi
    fun getPayment(
            payment_id:Int,
            tip:Double,
            cardNumber:String="",
            expiryDate:String="",
            authorization:String="",
            corporateCard:Boolean=false,
            receiptContent: PrintContent? = null,
            extraAmount:Double=0.0
    ):Payment{
        var price  =Price(tip)
        var extraItems = listOf<ExtraItem>()
        val cash = Payment.Cash(price)

        // A positive extraAmount adds one ExtraItem labelled "TILLÄGG" with that amount and the
        // value 6. This item is not attached to a fallback cash payment or a NoPay.
        if(extraAmount>0.0f) {
            extraItems = listOf(ExtraItem("TILLÄGG", Price(extraAmount), 6))
        }
        if(payment_id==1) {
            if(extraAmount>0.0f){
                return Payment.Cash(price,extraItems)
            } else {
                return cash
            }
        }

        if(payment_id==2 || payment_id==4 || payment_id==6 || payment_id==7) {
            if(extraAmount>0.0f){
                return Payment.PrepaidBadge(price,extraItems)
            } else {
                return Payment.PrepaidBadge(price)
            }
        }

        if(payment_id==3) {
            if(extraAmount>0.0f){
                return Payment.CreditCard(cardNumber,expiryDate,authorization,corporateCard,receiptContent,price,
                        extraItems)
            } else {
                return Payment.CreditCard(cardNumber,expiryDate,authorization,corporateCard,receiptContent,price)
            }
        }
        if(payment_id==5) {
            // NoPay ignores tip, the card details and extraAmount.
            return Payment.NoPay()
        }
        return cash

    }

    @DelicateCoroutinesApi
    fun end(
            result: MethodChannel.Result,
            payment_id:Int,
            tip:Double,
            cardNumber:String="",
            expiryDate:String="",
            authorization:String="",
            corporateCard:Boolean=false,
            printText:String="",
            extraAmount:Double=0.0,

    ):Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("end $payment_id, $tip")
        val t0 = System.currentTimeMillis()
        // The local meter fields go idle before EndPayment runs, so they read idle even if ending
        // fails.
        amount=0.0;status=0;tariff=0
        runBlocking{
            val deferred:Deferred<Unit> =
                    this.async { EndPayment(this@taxDigitax,payment_id,tip,cardNumber,expiryDate,authorization,corporateCard,
                            extraAmount,printText)() }
            EndWithTimeout(this@taxDigitax, ret, deferred)()
        }

        // Reports ERROR only when EndWithTimeout or EndPayment left -1 in ret.
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("end: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun part_payment(result:MethodChannel.Result,payment_id:Int,new_amount:Double,tip:Double,cardNumber:String="",
                     expiryDate:String="",authorization:String="",corporateCard:Boolean=false,printText:String):Any {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        var ret = 0
        printlog("part_payment $payment_id, $new_amount, $tip")
        val t0 = System.currentTimeMillis()
        runBlocking {
            ret = part_payment(new_amount,payment_id,tip,cardNumber,expiryDate,authorization,corporateCard,printText)
        }
        result.success("{ \"result\":\""+(if(ret==-1) "ERROR" else "OK")+"\" }")
        printlog("part_payment: "+(System.currentTimeMillis()-t0)+" ms")
        return ret
    }

    @DelicateCoroutinesApi
    fun setBookingId(bookingId:Int,result:MethodChannel.Result):Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("setBookingId")
        val t0 = System.currentTimeMillis()
        runBlocking{
            // runBlocking still waits for setBookingId to finish before the reply is sent.
            this.async { setBookingId(bookingId, ret) }
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("setBookingId: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun getXstatus(result: MethodChannel.Result):Int{
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }
        // The result is answered inside XstatusRequest. The return value is always -1.
        val ret:Int
        ret=-1
        printlog("getXstatus")
        val t0 = System.currentTimeMillis()
        runBlocking {
            XstatusRequest(Ref.IntRef(), result, this@taxDigitax, t0).run(this)
        }
        return ret
    }

    @DelicateCoroutinesApi
    fun stop(result: MethodChannel.Result): Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("stop")
        val t0 = System.currentTimeMillis()
        runBlocking {
            val deferred:Deferred<Unit> =
                    this.async { stopTripOrFail(this@taxDigitax, ret) }
            stopWithTimeout(this@taxDigitax, ret, deferred)
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("stop: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun print_special(command:Int,result: MethodChannel.Result): Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("print_special")
        val t0 = System.currentTimeMillis()
        runBlocking {
            printSpecial(command, ret)(this).await()
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("print_special: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun resume(result: MethodChannel.Result): Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("resume")
        val t0 = System.currentTimeMillis()
        runBlocking {
            val deferred:Deferred<Unit> =
                    this.async { resumeTripOrFail(this@taxDigitax, ret) }
            resumeWithTimeout(this@taxDigitax, ret, deferred)
        }
        // The second step starts only after the first runBlocking, including resumeTripOrFail, has
        // returned.
        runBlocking {
            val deferred:Deferred<Unit> =
                    this.async { resumeTripOrFailAlt(this@taxDigitax, ret) }
            resumeWithTimeoutAlt(this@taxDigitax, ret, deferred)
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        printlog("resume: "+(System.currentTimeMillis()-t0)+" ms")
        return ret.element
    }

    @DelicateCoroutinesApi
    @Throws(InterruptedException::class)
    fun getShift():Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("getShift")
        runBlocking {
            val deferred:Deferred<Shift?> =
                    this.async { ShiftJob(this@taxDigitax).run() }
            ShiftLookup(this@taxDigitax, ret, deferred).run()
        }
        return ret.element
    }

    @DelicateCoroutinesApi
    fun printer(textJSON:String):Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        val ret = Ref.IntRef()
        printlog("printer $textJSON")

        val jsonArray = try {
            // Keeps the text from the first "{" to the last "}", so surrounding text is ignored.
            // Without braces, substring throws an index exception, which is handled like a JSON
            // error.
            val text = textJSON.substring(
                    textJSON.indexOf("{"),
                    textJSON.lastIndexOf("}") + 1
            )

            JSONObject(text).getJSONArray("rows")
        } catch( e:JSONException){
            addError("printer", e.message)
            return -1
        } catch( e:IndexOutOfBoundsException){
            addError("printer", e.message)
            return -1
        }

        // Blocks until the rows have been handed to the printer helper, which sets ret.
        runBlocking {
            printer(jsonArray,ret)(this)
        }
        return ret.element

    }

    /**
     * Returns 0 as soon as the background job is launched. Callers poll emptyShiftState, which
     * becomes 2 when the job ends, and emptyShiftString for a message.
     */
    fun emptyShift(strPath:String):Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }
        emptyShiftState=1 //started
        if (!this::taximeter.isInitialized || !taximeter.flags.emptyShifts) {
            emptyShiftString="Empty shifts is not supported on this taximeter"
            println("Empty shifts is not supported on this taximeter")
            emptyShiftState=3 //Not started or supported
            return -1
        }
        printlog("Empty shifts starting")
        GlobalScope.launch(Dispatchers.IO){
            val progress = Ref.ObjectRef<EmptyShiftProgress?>()
            try {
                // The collector marks each item cleared, sums them up for status and keeps the last
                // progress. Its items are what get written below.
                taximeter.emptyShifts().collect(EmptyShiftCollector(this@taxDigitax, progress))
            }catch(e: Exception){
                addError("emptyShift", e.message)
                // After a collection failure the write step below still runs with whatever
                // progress was kept.
                emptyShiftState=2
                emptyShiftString="Kan inte tömma körpass om inte körpasset är avslutat!"
            }
            printlog("Empty shifts done [GloblScope]")
            try {
                printlog("Analyzing shifts...")
                (progress.element?.items ?: emptyList()).forEach {
                    val model = it.data.model
                    val data = it.data.data
                    val id = it.data.id
                    // A missing registration ID becomes "AAA111".
                    val registrationID=it.data.registrationID?.trim()?:"AAA111"
                    val unknown = model == null
                    var stype=""
                    when (model) {
                        is ShiftData.SVE06 -> {
                            stype="sve06"
                            printlog("SVE06")
                        }
                        is ShiftData.SVM05 -> {
                            stype="svm05"
                            printlog("SVM05 (MID)")
                        }
                        null -> {
                            printlog("Unknown Shiftformat")
                        }
                    }

                    // Example: an SVE06 item with id 12 and registration "ABC123" is written to
                    // "<strPath>/sve06_12_ABC123_.shift". Unknown formats and items without data
                    // are skipped.
                    if (!unknown && data != null) {
                        val full = "$strPath/${stype}_${id}_${registrationID}_.shift"
                        try{
                            // A failed write is logged and recorded, and the remaining items are
                            // still processed.
                            File(full).writeBytes(data)
                        }catch(e: Exception){
                            printlog("Unable to write shift-data"+e)
                            addError("emptyShift", e.message)
                        }
                    }
                }
                printlog("Analyzing shifts done [GloblScope]")
                emptyShiftState=2
            }catch(e : Exception){
                addError("emptyShift", e.message)
                emptyShiftState=2
                emptyShiftString="Problem med att hämta körpass-data!"
            }
        }
        printlog("Empty shifts done")
        return 0

    }

    /**
     * Same state protocol as emptyShift. Only EmptyShiftsException is caught, and emptyShiftState
     * becomes 2 after the collection ends.
     */
    fun emptyShiftBucket(bucket:Int):Int {
        if (!btEnabled) {
            println("BT Not enabled")
            return -1
        }

        emptyShiftState=1 //started
        if (!this::taximeter.isInitialized || !taximeter.flags.emptyShifts) {
            emptyShiftString="emptyShiftBucket is not supported on this taximeter"
            println("emptyShiftBucket is not supported on this taximeter")
            emptyShiftState=3 //Not started or supported
            return -1
        }
        printlog("emptyShiftBucket starting")
        GlobalScope.launch(Dispatchers.IO){
            try {
                taximeter.digitaxExtension.emptyShiftBucket(bucket).collect(EmptyShiftBucketCollector(this@taxDigitax))
            } catch(e:ShiftService.EmptyShiftsException){
                addError("emptyShiftBucket",e.message)
            }
            printlog("emptyShiftBucket shifts done [GloblScope]")
            emptyShiftState=2 //Finished
        }
        printlog("emptyShiftBucket shifts done")
        return 0
    }

    /**
     * Checks initialization first, because isConnected reads taximeter directly.
     */
    private fun connected():Boolean {
        return this::taximeter.isInitialized && isConnected()
    }

    /**
     * When the meter is connected, GetCrcBlock is launched without waiting. The reply and the
     * returned ret therefore use the values present at the time of the call.
     */
    fun getCRC(result: MethodChannel.Result?):Int {
        val ret = Ref.IntRef()
        printlog("getCRC starting")
        if (!connected()) { printlog("Taximeter not connected, aborting...") }

        // When not connected, the result holds the values known so far.
        if (connected()) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    GetCrcBlock(this@taxDigitax, ret)()
                }
            }
        }
            // Answers with the values known at this moment
            result?.let {
                // Example reply: { "crcTar":0,"crcPld":0,"regno":"","txmptype":"" }.
                var s = "{ \"crcTar\":" + crctar + ","
                s += "\"crcPld\":" + crcpld + ","
                s += "\"regno\":\"" + regno + "\","
                s += "\"txmptype\":\"" + txmtype + "\""
                it.success("$s }")
            }
        printlog("getCRC done")
        return ret.element
    }

    fun getRegNo(result: MethodChannel.Result):Int {
        printlog("getRegNo starting")
        if (!connected()) { printlog("Taximeter not connected, aborting...") }

        // The reply is sent from inside the coroutine after the lookup. The local regno shadows
        // the field, so the regno field is not updated here, and a failed lookup replies with an
        // empty regno.
        CoroutineScope(Dispatchers.Main).launch {
            val regno = Ref.ObjectRef<String>().apply { element = "" }
            try {
                withContext(Dispatchers.IO) {
                    RegNoLookup(this@taxDigitax, regno).run()
                }
            } catch (e: Exception) {
                addError("getRegNo", e.message)
            }
            var reply="{ \"regno\":\"" + regno.element + "\""
            result.success("$reply }")
        }
        printlog("getCRC done")
        return 0
    }

    fun getOdometer(result: MethodChannel.Result):Int {
        val ret = Ref.IntRef()
        printlog("getOdometer starting")
        if (!connected()) { printlog("Taximeter not connected, aborting...") }

        // The result is handed to GetOdometerResult, and this method sends no reply itself. The
        // returned ret is read without waiting for the launched coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            GetOdometerResult(ret, this@taxDigitax, result)()
        }
        printlog("getOdometer done")
        return ret.element
    }

    fun resetOdometer(result: MethodChannel.Result):Int {
        val ret = Ref.IntRef()
        printlog("resetOdometer starting")
        if (!connected()) { printlog("Taximeter not connected, aborting...") }

        // The reply is left to resetOdometerAndReply. ret is returned before that coroutine has
        // run to completion.
        CoroutineScope(Dispatchers.Main).launch {
            resetOdometerAndReply(this@taxDigitax, ret, result)
        }
        printlog("resetOdometer done")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun sendTariffs(strPath:String,strName:String,result: MethodChannel.Result):Int {
        val ret = Ref.IntRef()

        val pld= "$strPath/$strName.pld"
        val tar= "$strPath/$strName.tar"

        val pldFile = File(pld)
        val size = pldFile.length().toInt()
        val bytes = ByteArray(size)

        val buf = BufferedInputStream(pldFile.inputStream())
        DataInputStream(buf).use { it.readFully(bytes) }

        val tarFile = File(tar)
        val tarSize = tarFile.length().toInt()
        var tarbytes = ByteArray(tarSize)

        val tarBuf = BufferedInputStream(tarFile.inputStream())
        DataInputStream(tarBuf).use { it.readFully(tarbytes) }

        // The tariff data must fit in 2048 bytes. When it is too large, nothing is sent and the
        // reply is ERROR.
        if(tarSize>2048)
        {
            addError("sendTariffs","tar file longer than allowed: "+tarSize)
            ret.element = -1
        } else {
            // Pad the tariff data with zeros to 2048 bytes
            for (i in 1..2048-tarSize) {
                // Example: a 2000-byte tar file gets 48 zero bytes appended. A file of exactly
                // 2048 bytes gets none, because 1..0 is an empty range.
                tarbytes += 0
            }
            println("pld: $pld, size: $size")
            println("tar: $tar, size: ${tarbytes.size}")
            runBlocking {
                sendTariffs(ret,bytes,Ref.ObjectRef<ByteArray>().apply { element = tarbytes })
            }
        }
        result.success("{ \"result\":\""+(if(ret.element==-1) "ERROR" else "OK")+"\" }")
        return ret.element
    }

    @DelicateCoroutinesApi
    fun setHeader(row1:String,row2:String,row3:String):Int {
        GlobalScope.launch { // launch a new coroutine and continue
            taximeter.digitaxExtension.setupReceiptHeader(listOf(row1,row2,row3))
        }
        return 0
    }

    /**
     * On API 26 and later the timestamp is in UTC. Older versions use SimpleDateFormat in the
     * default time zone, where SSSSSS shows milliseconds padded to six digits.
     */
    fun printlog(str:String) {
        var now=""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            now = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC).format(Instant.now())
        } else {
            now = SimpleDateFormat("HH:mm:ss.SSSSSS", Locale.getDefault()).format(Date())
        }
        println("DigitaxSDK [$now]: $str")
    }

    /**
     * Returns 1 when setLights finishes within timeout, -1 when the wait expires. A
     * VehicleException is passed to addError rather than thrown.
     */
    private fun lights(bLight: Boolean, bExtraLight: Boolean): Int {
        val ret = Ref.IntRef()
        runBlocking {
            // A VehicleException from setLights is caught and recorded, so it never makes the wait
            // below fail.
            val job = async {
                try {
                    val taximeterLights = TaximeterLights(bLight, bExtraLight)
                    taximeter.setLights(taximeterLights)
                } catch (ex: VehicleService.VehicleException) {
                    addError("lights", ex.message)
                }
            }
            runBlocking {
                try {
                    withTimeout(timeout) {
                        LightsWait(job, ret).run()
                    }
                } catch (ex: kotlinx.coroutines.TimeoutCancellationException) {
                    addError("lights", ex.message)
                    ret.element = -1
                }
            }
        }
        return ret.element
    }



    /**
     * Returns 1 when partPayment completes within timeout*6, or -1 when it throws or the wait
     * expires. printText is printed in medium font but only used by credit-card payments, since
     * getPayment passes receiptContent only to CreditCard.
     */
    private fun part_payment(new_amount: Double, payment_id: Int, tip: Double, cardNumber: String, expiryDate: String, authorization: String, corporateCard: Boolean, printText: String): Int {
        var ret = 0
        runBlocking {
            val job = async {
                try {
                    // The part amount is new_amount, while tip reaches the payment through
                    // getPayment.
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
                    // The job catches its own exceptions, so this catch mostly handles the
                    // timeout.
                    withTimeout(timeout * 6) {
                        job.await()
                        // keep the failure reported by job
                        if (ret != -1) {
                            ret = 1
                        }
                    }

                } catch (ex: Exception) {
                    addError("part_payment", ex.message)
                    ret = -1
                }
            }
        }
        return ret
    }
}
