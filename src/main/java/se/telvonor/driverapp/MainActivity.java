/*
 * Hosts the Flutter UI and bridges its method channels to native taximeter, payment-terminal and
 * speed-limit helpers. configureFlutterEngine registers one channel each for HIPS, TPH, ZalsaVel,
 * Digitax, ISA and Link2500. Every handler stores its current Result in a field and dispatches on
 * call.method, then either replies at once or hands the Result to a helper that replies later.
 * Helpers that start other activities get their answers through onActivityResult, which routes by
 * request code. Helper objects and the files-directory path live as long as this activity
 * instance.
 */
package se.telvonor.driverapp;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import java.util.Objects;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import timber.log.Timber;

public class MainActivity extends FlutterActivity {

    /**
     * Aliases of this, typed as Activity and LifecycleOwner, passed to helpers from inside the
     * channel lambdas.
     */
    Activity _activity = this;
    LifecycleOwner _lifecycle = this;
    /**
     * URL the current ISASupport was built from; ISA init compares against it to decide whether to
     * rebuild.
     */
    String isaURL="";
    /**
     * Filled in configureFlutterEngine with the app's private files directory and passed to the
     * Digitax shift and tariff calls; empty until then.
     */
    String strPath = "";

    private static final String CHANNEL_HIPS = "driverapp.flutter.io/hips";
    private static final String CHANNEL_TPH = "driverapp.flutter.io/tph";
    private static final String CHANNEL_ISA = "driverapp.flutter.io/isa";
    private static final String CHANNEL = "driverapp.flutter.io/eezeepos";
    private static final String CHANNEL_ZALSAVEL = "driverapp.flutter.io/zalsavel";
    private static final String CHANNEL_DIGITAX = "driverapp.flutter.io/digitax";
    private static final String CHANNEL_MPT5 ="driverapp.flutter.io/mpt5";
    private static final String CHANNEL_LINK2500 = "driverapp.flutter.io/link2500";

    /**
     * One helper of each kind per activity instance; a recreated activity starts with new helpers,
     * and state held in the old ones is not carried over.
     */
    private Hips hips = new Hips();
    private ZalsaVel zalsavel = new ZalsaVel();
    private Link2500 link2500 = new Link2500();

    taxDigitax digitaxTaximeter = new taxDigitax();

    /**
     * Each handler overwrites its Result field on every call, so helpers given the field always
     * get the newest Result; an earlier call's Result is no longer reachable through it.
     */
    private MethodChannel.Result callResult;
    private MethodChannel.Result callResultTph;
    private MethodChannel.Result callResultHips;
    private MethodChannel.Result callResultLink2500;
    private MethodChannel.Result callResultZalsavel;
    private MethodChannel.Result callResultISA;


    /**
     * Stays null until the ISA channel receives init.
     */
    ISASupport isa;

    private static int ZALSAVEL_REQUEST_CODE_PAYMENT = 1001;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Computed before any channel is registered, so strPath is already set when a Digitax call
        // uses it.
        strPath = new ContextWrapper(this).getFilesDir().getPath();
        Log.i("driverApp", "Path:"+strPath);

        // The superclass call keeps FlutterActivity's default engine setup before the custom
        // channels are added.
        super.configureFlutterEngine(flutterEngine);
        // Each call attaches a handler to the same Dart messenger under a distinct channel name;
        // the order of registration does not matter because each name is separate.
        createMethodChannelHIPS(flutterEngine.getDartExecutor().getBinaryMessenger());
        createMethodChannelTPH(flutterEngine.getDartExecutor().getBinaryMessenger());
        createMethodChannelZALSAVEL(flutterEngine.getDartExecutor().getBinaryMessenger());
        createMethodChannelDIGITAX(flutterEngine.getDartExecutor().getBinaryMessenger());
        createMethodChannelISA(flutterEngine.getDartExecutor().getBinaryMessenger());
        createMethodChannelLink2500(flutterEngine.getDartExecutor().getBinaryMessenger());

    }

    /**
     * Only method names other than init, setup, doPayment and swipeCard receive a reply here,
     * which is notImplemented.
     */
    protected void createMethodChannelTPH(@NonNull BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL_TPH)
                .setMethodCallHandler(
                        (call, result) ->
                        {
                            callResultTph = result;
                            if (call.method.equals("init")) {

                            } else if (call.method.equals("setup")) {

                            }
                            else if (call.method.equals("doPayment")) {
                                final String socialSecurity = call.argument("user");
                                // The amount must arrive as a Dart double: a null value fails on
                                // unboxing and an integer fails the cast.
                                final double amount = call.argument("amount");
                                final String reference = call.argument("reference");
                            }
                            else if (call.method.equals("swipeCard")) {
                                final String socialSecurity = call.argument("user");
                            }    
                            else {
                                result.notImplemented();
                            }
                        }
                );
    }

    /**
     * update, agreement, settings, doPayment and swipeCard each start an external activity through
     * Link2500, which answers the Result only after onActivityResult routes the outcome back. init
     * sends no reply. settings opens the same agreement request as agreement.
     */
    protected void createMethodChannelLink2500(@NonNull BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL_LINK2500)
                .setMethodCallHandler(
                        (call, result) ->
                        {
                            callResultLink2500 = result;
                            if (call.method.equals("init")) {
                            } else if (call.method.equals("update")) {
                                link2500.update(_activity, callResultLink2500);
                            }
                            else if (call.method.equals("agreement")) {
                                link2500.agreement(_activity, callResultLink2500);
                            } else if (call.method.equals("settings")) {
                                link2500.agreement(_activity, callResultLink2500);
                            } else if (call.method.equals("doPayment")) {
                                final String socialSecurity = call.argument("user");
                                // Must arrive as a Dart double, since a null or integer value
                                // fails when unboxed or cast. Link2500.pay then truncates it to
                                // whole units.
                                final double amount = call.argument("amount");
                                final String reference = call.argument("reference");
                                link2500.pay(amount, reference, _activity, callResultLink2500);
                            } else if (call.method.equals("swipeCard")) {
                                final String socialSecurity = call.argument("user");
                                link2500.swipe(_activity, callResultLink2500);
                            } else {
                                result.notImplemented();
                            }
                        }
                );
    }

    /**
     * init, setup and update call the HIPS helper without passing or answering the Result. Only
     * doPayment hands the Result on, and a result carrying the HIPS payment request code is routed
     * to hips.cbManager in onActivityResult.
     */
    protected void createMethodChannelHIPS(@NonNull BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL_HIPS)
                .setMethodCallHandler(
                        (call, result) ->
                        {
                            callResultHips = result;
                            if (call.method.equals("init")) {
                                hips.Init(_activity);
                            }
                            else if (call.method.equals("setup")) {
                                hips.Setup(_activity);
                            }
                            else if(call.method.equals("update"))
                            {
                                hips.Update(_activity);
                            }
                            else if (call.method.equals("doPayment")) {
                                final String socialSecurity = call.argument("user");
                                final double amount = call.argument("amount");
                                final String reference = call.argument("reference");
                                hips.Pay(_activity, amount, reference, callResultHips);

                            } else if (call.method.equals("swipeCard")) {
                                final String socialSecurity = call.argument("user");

                            }
                            else {
                                // swipeCard only reads its argument and sends no reply; unknown
                                // names get notImplemented.
                                result.notImplemented();
                            }
                        }
                );
    }


    protected void createMethodChannelZALSAVEL(@NonNull BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL_ZALSAVEL)
                .setMethodCallHandler(
                        (call, result) ->
                        {
                            callResultZalsavel = result;
                            if (call.method.equals("init")) {
                                zalsavel.Init(_activity, getApplicationContext(), _lifecycle) ;
                                // Replies with a fixed JSON string as soon as Init returns.
                                callResultZalsavel.success("{ \"result\": \"OK\" }");
                            }
                            else if(call.method.equals("exit")) {
                                zalsavel.Exit();
                                result.success("{ \"exit\": \"done\" }");
                            }
                            else if (call.method.equals("setup")) {
                                // enable_tip is optional. A missing value unboxes null and throws,
                                // and a wrong type fails the cast; both are caught and logged,
                                // leaving tips off.
                                boolean enable_tip = false;
                                try {
                                    enable_tip = call.argument("enable_tip");
                                }
                                catch (Exception ex)
                                {
                                    Log.i("driverApp", "Torlatro tip settings not found:"+ex);
                                }
                                // setup reuses the payment call with a fixed amount of 10.0 and an
                                // empty reference.
                                zalsavel.Pay(_activity, 10.0, "", callResultZalsavel,enable_tip );
                            }
                            else if(call.method.equals("login"))
                            {
                                zalsavel.Login(_activity, callResultZalsavel);
                            }
                            else if(call.method.equals("logout"))
                            {
                                zalsavel.Logout(_activity, callResultZalsavel);
                            }
                            else if (call.method.equals("doPayment")) {
                                final String socialSecurity = call.argument("user");
                                final double amount = call.argument("amount");
                                final String reference = call.argument("reference");
                                boolean enable_tip = false;
                                try {
                                    enable_tip = call.argument("enable_tip");
                                }
                                catch (Exception ex)
                                {
                                    Log.i("driverApp", "Torlatro tip settings not found:"+ex);
                                }
                                // A result carrying ZalsaVel's payment request code is passed to
                                // zalsavel by onActivityResult.
                                zalsavel.Pay(_activity, amount, reference, callResultZalsavel, enable_tip);

                            } else if (call.method.equals("swipeCard")) {
                                final String socialSecurity = call.argument("user");

                            }
                            else {
                                result.notImplemented();
                            }
                        }
                );
    }

    /**
     * Handlers that pass callResult leave the reply to the taximeter helper. The others reply at
     * once with null or a JSON string built here, while clearerror, emptyshift and
     * emptyshift_bucket send no reply from this code.
     */
    protected void createMethodChannelDIGITAX(@NonNull BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL_DIGITAX)
                .setMethodCallHandler(
                        (call, result) -> {
                            callResult = result;

                            if (call.method.equals("init")) {
                                String bluetoothMac = call.argument("adress");
                                // Test mode defaults to true and is turned off only when Dart
                                // sends test as false; the connect branch below repeats this
                                // exactly.
                                boolean blnTestMode = true;
                                if (call.argument("test") != null)
                                    blnTestMode = call.argument("test");
                                digitaxTaximeter.connect(bluetoothMac, blnTestMode, this.getContext());
                                Timber.i(digitaxTaximeter.getStatus().toString());
                                result.success(null);
                            }
                            else if (call.method.equals("connect")) {
                                String bluetoothMac = call.argument("adress");
                                boolean blnTestMode = true;
                                if (call.argument("test") != null)
                                    blnTestMode = call.argument("test");
                                digitaxTaximeter.connect(bluetoothMac, blnTestMode, this.getContext());
                                Timber.i(digitaxTaximeter.getStatus().toString());
                                result.success(null);
                            }
                            else if (call.method.equals("disconnect")) {
                                digitaxTaximeter.disconnect(callResult);
                            }
                            //region Driver
                            else if (call.method.equals("openshift")) {
                                String strDriver = call.argument("driver");
                                String strVehicle = call.argument("vehicle");
                                // Both ids arrive as decimal strings and are parsed to ints, with
                                // the vehicle first: driver "7" and vehicle "1203" become
                                // openshift(1203, 7). A null or non-numeric string throws
                                // NumberFormatException before any reply is sent.
                                digitaxTaximeter.openshift(Integer.parseInt(strVehicle), Integer.parseInt(strDriver));
                                result.success(null);
                            }
                            else if (call.method.equals("closeshift")) {
                                // closeshift always passes 0 and ignores any arguments.
                                digitaxTaximeter.closeshift(0);
                                result.success(null);
                            }


                            //endregion
                            //region Taximeter
                            else if(call.method.equals("clearerror"))
                            {
                                digitaxTaximeter.clearError();
                            }
                            else if (call.method.equals("start")) {
                                // tariff is required, so a missing value fails on unboxing; amount
                                // falls back to 0.
                                int tariff = call.argument("tariff");
                                double amount = 0;
                                if (call.argument("amount")!=null)
                                    amount = call.argument("amount");
                                digitaxTaximeter.start(tariff, amount, callResult);
                            }
                            else if (call.method.equals("change")) {
                                int tariff = call.argument("tariff");
                                double amount = 0;
                                if (call.argument("amount")!=null)
                                    amount = call.argument("amount");
                                // change takes the Result first, unlike start.
                                digitaxTaximeter.change(callResult, tariff, amount);
                            }
                            else if (call.method.equals("stop")) {
                                digitaxTaximeter.stop(callResult);
                            }
                            else if (call.method.equals("back")) {
                                digitaxTaximeter.resume(callResult);
                            }
                            else if (call.method.equals("odometer")) {
                                digitaxTaximeter.getOdometer(callResult);
                            }
                            else if (call.method.equals("resetodometer")) {
                                digitaxTaximeter.resetOdometer(callResult);
                            }
                            else if (call.method.equals("lights")) {
                                // Both light values are required ints.
                                int light = call.argument("light");
                                int extra_light = call.argument("extra_light");
                                digitaxTaximeter.lights(callResult, light, extra_light);
                            }
                            else if (call.method.equals("bookingid")) {
                                int booking_id = call.argument("bookingid");
                                digitaxTaximeter.setBookingId(booking_id, callResult);
                            }
                            else if (call.method.equals("part_payment")) {
                                // payment_id is required; every other argument falls back to 0, an
                                // empty string or false when absent, so the helper never receives
                                // null for them.
                                int payment_id = call.argument("payment_id");
                                double amount = 0;
                                if (call.argument("amount")!=null)
                                    amount = call.argument("amount");
                                double tip = 0;
                                if (call.argument("tip")!=null)
                                    tip = call.argument("tip");
                                String cardNumber ="";
                                if (call.argument("cardNumber")!=null)
                                    cardNumber = call.argument("cardNumber");
                                String expiryDate ="";
                                if (call.argument("expiryDate")!=null)
                                    expiryDate = call.argument("expiryDate");
                                String authorization ="";
                                if (call.argument("authorization")!=null)
                                    authorization = call.argument("authorization");
                                boolean corporateCard =false;
                                if (call.argument("corporateCard")!=null)
                                    corporateCard = call.argument("corporateCard");
                                String printText ="";
                                if (call.argument("printText")!=null)
                                    printText = call.argument("printText");
                                digitaxTaximeter.part_payment(callResult, payment_id, amount, tip, cardNumber, expiryDate, authorization,
                                        corporateCard, printText);
                            }
                            else if (call.method.equals("end")) {
                                int payment_id = call.argument("payment_id");
                                double tip = 0;
                                if (call.argument("tip")!=null)
                                    tip = call.argument("tip");
                                String cardNumber ="";
                                if (call.argument("cardNumber")!=null)
                                    cardNumber = call.argument("cardNumber");
                                String expiryDate ="";
                                if (call.argument("expiryDate")!=null)
                                    expiryDate = call.argument("expiryDate");
                                String authorization ="";
                                if (call.argument("authorization")!=null)
                                    authorization = call.argument("authorization");
                                boolean corporateCard =false;
                                if (call.argument("corporateCard")!=null)
                                    corporateCard= call.argument("corporateCard");
                                String printText ="";
                                if (call.argument("printText")!=null)
                                    printText = call.argument("printText");
                                // end accepts the same optional fields as part_payment except
                                // amount, and adds extraAmount, also defaulting to 0.
                                double extraAmount = 0;
                                if (call.argument("extraAmount")!=null)
                                    extraAmount = call.argument("extraAmount");
                                digitaxTaximeter.end(callResult, payment_id, tip, cardNumber, expiryDate, authorization,
                                        corporateCard, printText, extraAmount);
                            }
                            else if(call.method.equals("emptyshift"))
                            {
                                // Uses the files-directory path captured at engine setup.
                                digitaxTaximeter.emptyShift(strPath);
                            }
                            else if(call.method.equals("emptyshift_bucket"))
                            {
                                // bucket must be present as an int.
                                int bucket = call.argument("bucket");
                                digitaxTaximeter.emptyShiftBucket(bucket);
                            }
                            else if(call.method.equals("tariffs"))
                            {
                                String json = call.argument("name");
                                // The tariff JSON text comes from the name argument and is sent
                                // together with the files-directory path.
                                digitaxTaximeter.sendTariffs(strPath, json, callResult);
                            }
                            //endregion
                            //region Data
                            else if (call.method.equals("driver")) {
                                // Builds the reply as JSON text by concatenation: for a driver
                                // value of 12 the reply is { "driver": "12" }.
                                String strResult = "{ \"driver\": \"" + digitaxTaximeter.getDriver() +"\"";
                                result.success(strResult + " }");
                            }
                            else if (call.method.equals("crc")) {
                                digitaxTaximeter.getCRC(callResult);
                            }
                            else if (call.method.equals("regno")) {
                                digitaxTaximeter.getRegNo(callResult);
                            }
                            else if (call.method.equals("header")) {
                                String line1 = call.argument("row1");
                                String line2 = call.argument("row2");
                                String line3 = call.argument("row3");
                                digitaxTaximeter.setHeader(line1, line2, line3);
                                result.success(null);
                            }
                            else if (call.method.equals("status")) {
                                // Reads each value from the helper in turn and joins them into one
                                // JSON object string. status, tariff, shift, fare, counting_mode,
                                // the crc values, alive, shift_state and shift_count go in
                                // unquoted, and the rest go in quoted, each using its string form
                                // as is.
                                int crctar = digitaxTaximeter.getCrctar();
                                String strResult = "{ \"status\": " + digitaxTaximeter.getStatus() +", ";
                                strResult += "\"tariff\": " + digitaxTaximeter.getTariff() +", ";
                                strResult += "\"shift\": " + digitaxTaximeter.getShiftId() +", ";
                                strResult += "\"driver\": \"" + digitaxTaximeter.getDriver() +"\", ";
                                strResult += "\"fare\": " + digitaxTaximeter.getAmount() +", ";
                                strResult += "\"counting_mode\": " + digitaxTaximeter.getCountingMode() +", ";
                                strResult += "\"crcTar\": " + crctar +", ";
                                strResult += "\"crcPld\": " + digitaxTaximeter.getCrcpld() +", ";
                                strResult += "\"regno\": \"" + digitaxTaximeter.getRegno() +"\", ";
                                strResult += "\"txmtype\": \"" + digitaxTaximeter.getTxmtype() +"\", ";
                                strResult += "\"error\": \"" + digitaxTaximeter.getErrorString() +"\", ";
                                strResult += "\"alive\": " + digitaxTaximeter.getTaxconnected() +", ";
                                strResult += "\"shift_state\": " + digitaxTaximeter.getEmptyShiftState() +", ";
                                strResult += "\"shift_count\": " + digitaxTaximeter.getEmptyShiftCount() +", ";
                                strResult += "\"shift_string\": \"" + digitaxTaximeter.getEmptyShiftString() +"\" } ";
                                result.success(strResult);
                            }
                            else if (call.method.equals("xstatus")) {
                                digitaxTaximeter.getXstatus(callResult);
                            }
                            //endregion
                            //region Printouts
                            else if (call.method.equals("print")) {
                                // Replies right after handing the text to the taximeter, without
                                // waiting for the printout.
                                String text = call.argument("text");
                                digitaxTaximeter.printer(text);
                                result.success(null);
                            }
                            else if(call.method.equals("print_special"))
                            {
                                // command is a required int passed straight to the helper, which
                                // answers the Result.
                                int cmd = call.argument("command");
                                digitaxTaximeter.print_special(cmd, callResult);
                            }
                            //endregion
                            else {
                                result.notImplemented();
                            }
                        }
                );
    }


    protected void createMethodChannelISA(@NonNull BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL_ISA)
                .setMethodCallHandler(
                        (call, result) ->
                        {
                            callResultISA = result;
                            if (call.method.equals("init")) {
                                String url = call.argument("isaurl");
                                // A new ISASupport is built only when none exists or the URL
                                // changed. Objects.equals treats two nulls as equal, so repeating
                                // init with the same URL keeps the existing instance and its
                                // state.
                                if (isa == null || !Objects.equals(isaURL, url))
                                {
                                    isaURL = url;
                                    isa = new ISASupport(isaURL);
                                }
                                // Replies with an empty string whether or not a new instance was
                                // built.
                                callResultISA.success("");
                            }
                            else if (call.method.equals("getspeed")) {
                                // Before init has built isa, getspeed calls nothing and sends no
                                // reply.
                                if (isa!=null)
                                {
                                    double lat = call.argument("lat");
                                    double lon = call.argument("lon");
                                    double currentSpeed = call.argument("speed");
                                    // lat, lon and speed are required doubles; speed is narrowed
                                    // to float for the helper, which answers the Result.
                                    isa.CalculateSpeed((float)currentSpeed, lat, lon, callResultISA);
                                }
                            }

                            else {
                                result.notImplemented();
                            }
                        }
                );
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code to whichever helper started them. The checks are
        // independent ifs, so request codes must differ across helpers or one result would reach
        // several of them.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("onActivityResult", "requestStatus: " + requestCode + " ,responseCode: " + resultCode);
        if (requestCode == Hips.HIPS_REQUEST_CODE_PAYMENT) { // for HIPS payment result
            // HIPS results go to its callback manager rather than to the hips object itself.
            hips.cbManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == ZalsaVel.ZALSAVEL_REQUEST_CODE_PAYMENT) { // for zalsaVel payment result
            zalsavel.onActivityResult(requestCode, resultCode, data);
        }

        // All four Link2500 codes share one entry point, which tells them apart again.
        if (requestCode == Link2500.LINK2500_REQUEST_CODE_PAYMENT || requestCode == Link2500.LINK2500_REQUEST_CODE_SWIPE
                || requestCode == Link2500.LINK2500_REQUEST_CODE_SWUPDATE || requestCode == Link2500.LINK2500_REQUEST_CODE_AGREEMENT) { // for Link2500 results
            link2500.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // getInstalled returns null when no cache has been installed; flushing on stop writes
        // buffered cache entries to storage.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }
}
