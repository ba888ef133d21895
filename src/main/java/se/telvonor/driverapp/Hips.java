/*
 * Connects the Hips payment SDK UI to a Flutter method channel and reports each payment outcome as
 * a map of strings. Init builds the HipsUi and registers a single callback on it. Setup, Update
 * and Pay all call into that HipsUi, so Init has to run before any of them. Pay stores the channel
 * Result in _result. Whichever fires first of onError, the Transaction or other onResult branch,
 * or Pay's own catch block sends one reply map and clears _result, so later callbacks only show a
 * toast or log.
 */
package se.telvonor.driverapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obdatra.sdk.hips.common.model.HipsResult;
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest;
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest;
import com.obdatra.sdk.hips.common.model.TipFlowType;
import com.obdatra.sdk.hips.common.model.TransactionType;
import com.obdatra.sdk.hips.ui.CallbackManager;
import com.obdatra.sdk.hips.ui.HipsUi;
import com.obdatra.sdk.hips.ui.HipsUiBuilder;
import com.obdatra.sdk.hips.ui.HipsUiCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class Hips {
    /**
     * Request code shared by updateTerminal in Update and startSession in Pay.
     */
    static int HIPS_REQUEST_CODE_PAYMENT = 9355;
    /**
     * Result of the pending Pay call. Each reply path sets it to null afterwards, since a Flutter
     * Result accepts only one reply; null means nothing is waiting.
     */
    private MethodChannel.Result _result;
    /**
     * The CallbackManager that the HipsUi callback is registered with in Init.
     */
    public CallbackManager cbManager;
    private HipsUi hipsUi;

    void Init(Context context){
        hipsUi = new HipsUiBuilder()
                .appContext(context)
                .build();

        cbManager = CallbackManager.Factory.INSTANCE.create();

        // Toasts show for every error, transaction and abort, whether or not a Pay call is waiting
        // for its reply.
        hipsUi.registerCallback(cbManager, new HipsUiCallback<HipsResult>() {
            @Override
            public void onError(String hipsErrorCode, String message) {
                Toast toast = Toast.makeText(context,"Error: " + message,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                toast.show();
                if (_result != null) {
                    // Error replies carry the SDK message as info and have no errorcode key.
                    Map map = new HashMap();
                    map.put("result", "ERROR");
                    map.put("info", message);
                    _result.success(map);
                    _result = null;
                }
            }

            @Override
            public void onResult(HipsResult result) {
                // Parameter updates are only logged and never reply, so a pending Pay keeps
                // waiting.
                if (result instanceof HipsResult.ParamsUpdate) {
                    Log.v("Hips", "onResult: " + ((HipsResult.ParamsUpdate) result).getHipsParamsUpdateResult().isSuccessful());
                }
                else if (result instanceof HipsResult.Transaction) {
                    Toast toast = Toast.makeText(context,"Success",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                    toast.show();
                    if (_result != null) {
                        // Amounts arrive in hundredths and integer division drops the remainder,
                        // so 1999 is sent as "19" and 250 as "2".
                        String amount=Integer.toString(((HipsResult.Transaction)result).getHipsTransactionResult().getAmountTransaction()/100);
                        String tip=Integer.toString(((HipsResult.Transaction)result).getHipsTransactionResult().getAmountGratuity()/100);
                        String cardtype = ((HipsResult.Transaction)result).getHipsTransactionResult().getSourceScheme();
                        String paymententry = ((HipsResult.Transaction)result).getHipsTransactionResult().getAuthorizationMethod();
                        String tsi = ((HipsResult.Transaction)result).getHipsTransactionResult().getTransactionShortId();
                        String tvr = ((HipsResult.Transaction)result).getHipsTransactionResult().getTvr();
                        String bank = ((HipsResult.Transaction)result).getHipsTransactionResult().getSourceName();
                        String maskedpan = ((HipsResult.Transaction)result).getHipsTransactionResult().getSourceAccountMasked();
                        String application = ((HipsResult.Transaction)result).getHipsTransactionResult().getSourceApplicationName();
                        String authcode = ((HipsResult.Transaction)result).getHipsTransactionResult().getAuthorizationCode();
                        String aid = ((HipsResult.Transaction)result).getHipsTransactionResult().getAid();
                        Map map = new HashMap();
                        // The status is decided in three steps, each later one overriding the
                        // earlier: CANCELLED or OK, then DENIED if not approved, then TIMEOUT if
                        // the error code is "timeout" in any letter case. A cancelled payment that
                        // was not approved therefore reports DENIED.
                        String res = (((HipsResult.Transaction)result).getHipsTransactionResult().getTransactionCancelled() ? "CANCELLED" : "OK");
                        res = ((((HipsResult.Transaction)result).getHipsTransactionResult().getTransactionApproved() ? res : "DENIED"));
                        res = (((HipsResult.Transaction)result).getHipsTransactionResult().getErrorCode().equalsIgnoreCase("timeout") ? "TIMEOUT" : res);
                        map.put("result", res);
                        // errorcode is "0" on every transaction reply; the outcome is carried by
                        // result.
                        map.put("errorcode", "0");
                        map.put("amount", amount);
                        map.put("tip", tip);
                        map.put("cardtype", cardtype);
                        map.put("paymententry", paymententry);
                        map.put("tsi", tsi);
                        map.put("tvr", tvr);
                        map.put("bank", bank);
                        map.put("maskedpan", maskedpan);
                        map.put("application", application);
                        map.put("authcode", authcode);
                        map.put("aid", aid);
                        _result.success(map);
                        _result = null;
                    }
                }
                else {
                    // Any other HipsResult kind counts as an abort and replies with ABORTED alone.
                    Toast toast = Toast.makeText(context,"Cancelled",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                    toast.show();
                    if (_result != null) {
                        Map map = new HashMap();
                        map.put("result", "ABORTED");
                        _result.success(map);
                        _result = null;
                    }
                }
            }

        });
    }

    void Setup(Activity activity)
    {
        // Opens the SDK settings screen over activity; no channel reply is involved.
        hipsUi.openSettings(new HipsSettingsRequest("1234"), activity);
    }

    void Update(Activity activity)
    {
        // Starts a terminal update under the same request code as payments.
        hipsUi.updateTerminal(HIPS_REQUEST_CODE_PAYMENT, activity);
    }

    void Pay(Activity activity, double amount, String reference, MethodChannel.Result result) {
        // Stored before the session starts so the callback can find it. A Result still held from
        // an earlier Pay is replaced.
        _result = result;
        // The amount is converted to hundredths of SEK, rounded to the nearest one, so 19.99
        // becomes 1999 (a truncating cast would give 1998, as 100 * 19.99 is 1998.9999...).
        HipsTransactionRequest.Payment payment = new HipsTransactionRequest.Payment((int)Math.round(100 * amount),0,0,reference,"",null,null,null,null,"SEK", TipFlowType.TOP, TransactionType.PURCHASE, false, false);
        // A failure to start the session is logged and reported to the channel Result as ERROR.
        try {
            hipsUi.startSession(payment, HIPS_REQUEST_CODE_PAYMENT, activity);
        } catch (Exception e) {
            Log.v("Hips Pay", e.toString());
            // A synchronous failure replies in the same shape as onError, with the exception text
            // as info.
            if (_result != null) {
                Map map = new HashMap();
                map.put("result", "ERROR");
                map.put("info", e.toString());
                _result.success(map);
                _result = null;
            }
        }
    }
}
