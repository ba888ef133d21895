/*
 * Starts card payments through the Torlatro SDK and turns their activity results into reply maps
 * for a Flutter Result. Init configures the SDK and attaches its lifecycle observer to the process
 * lifecycle. It also follows the auth state into isZalsavelLoggedIn, and Exit detaches the
 * observer again. Pay keeps the channel Result and launches the SDK charge activity for a result.
 * onActivityResult later answers with an OK, ABORT or ERROR map. Login starts the SDK login, while
 * Setup and Logout both log out.
 */
package se.telvonor.driverapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.torlatro.sdk.AuthConfig;
import com.torlatro.sdk.Configuration;
import com.torlatro.sdk.LogConfig;
import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.TorlatroSDKLifecycle;
import com.torlatro.sdk.core.auth.User;
import com.torlatro.sdk.feature.cardreader.payment.PayPalReaderTippingStyle;
import com.torlatro.sdk.feature.cardreader.payment.TippingConfiguration;
import com.torlatro.sdk.feature.cardreader.payment.TippingStyle;
import com.torlatro.sdk.feature.cardreader.payment.Transaction;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.feature.cardreader.payment.TorlatroReaderTippingStyle;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature;
import com.torlatro.sdk.feature.cardreader.ui.payment.CardFailureReason;
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult;
import com.torlatro.sdk.features.ActionUtils;
import com.torlatro.sdk.ui.TorlatroResult;
import com.torlatro.sdk.ui.TorlatroResultKt;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.messaging.ContextHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bridges the Torlatro card reader SDK to a Flutter method channel. Init must run first: it
 * configures the SDK and creates lastPaymentTraceId, which Pay writes.
 */
public class ZalsaVel {
    static int ZALSAVEL_REQUEST_CODE_PAYMENT = 9356;
    /**
     * LiveData delivers auth changes only while lifecycleOwner is at least started, so this flag
     * can lag the SDK state while the owner is stopped.
     */
    boolean isZalsavelLoggedIn = false;
    /**
     * Result of the latest Pay call, answered by onActivityResult; a later Pay replaces it.
     */
    private MethodChannel.Result _result;
    private MutableLiveData<String> lastPaymentTraceId;
    /**
     * Kept so Exit can remove the same observer Init added; while null, Exit does nothing.
     */
    private TorlatroSDKLifecycle sdkLifecycle = null;

    void Init(Activity activity,Context context, LifecycleOwner lifecycleOwner){
        final AuthConfig torlatroAuthConfig = new AuthConfig();
        torlatroAuthConfig.setClientId("YOUR_TORLATRO_CLIENT_ID");
        torlatroAuthConfig.setRedirectUrl("telvonor://izettleauth");
        final LogConfig torlatroLogConfig = new LogConfig();
        // Disables SDK logging while roaming.
        torlatroLogConfig.setAllowWhileRoaming(false);
        final Configuration config = Configuration.build(ContextHolder.getApplicationContext(), torlatroAuthConfig, torlatroLogConfig);
        config.setDevMode(false);
        config.addFeature(CardReaderFeature.Configuration);
        // configure must come before getInstance below. If getInstance still returns null,
        // isZalsavelLoggedIn stays false.
        TorlatroSDK.configure(config);

        sdkLifecycle = new TorlatroSDKLifecycle();
        final Lifecycle processLifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // The SDK lifecycle follows the whole process rather than one activity; Exit removes it.
        processLifecycle.addObserver(sdkLifecycle);
        lastPaymentTraceId = new MutableLiveData<>(null);
        final TorlatroSDK instance = TorlatroSDK.Companion.getInstance();
        if (instance != null) {
            final LiveData<User.AuthState> authState = instance.getAuthState();
            // The observer is tied to lifecycleOwner and is dropped when that owner is destroyed.
            // Any state other than LoggedIn counts as logged out.
            authState.observe(lifecycleOwner, state ->
                    this.onAuthStateChanged(state instanceof User.AuthState.LoggedIn));
        }
    }

    /**
     * Detaches only the process lifecycle observer; the auth-state observer stays bound to
     * lifecycleOwner.
     */
    void Exit(){
        if (sdkLifecycle != null) {
            final Lifecycle processLifecycle = ProcessLifecycleOwner.get().getLifecycle();
            processLifecycle.removeObserver(sdkLifecycle);
        }
    }


    private void onAuthStateChanged(boolean loggedIn) {
        isZalsavelLoggedIn = loggedIn;
    }

    /**
     * Logs out of the SDK in the same way as Logout.
     */
    void Setup(Activity activity,MethodChannel.Result result)
    {
        final TorlatroSDK instance = TorlatroSDK.Companion.getInstance();
        if (instance != null) {
            instance.logout(null);
        }
    }

    void Login(Activity activity,MethodChannel.Result result)
    {
        final TorlatroSDK instance = TorlatroSDK.Companion.getInstance();
        if (instance != null) {
            // The login outcome reaches isZalsavelLoggedIn only through the auth-state observer
            // from Init.
            instance.login(activity, -1);
        }
    }

    void Logout(Activity activity,MethodChannel.Result result)
    {
        final TorlatroSDK instance = TorlatroSDK.Companion.getInstance();
        if (instance != null) {
            instance.logout(null);
        }
    }

    void Pay(Activity activity,double amount, String reference,MethodChannel.Result result,boolean tipEnabled) {
        Resources resources = activity.getResources();
        int tintColor = ResourcesCompat.getColor(resources, R.color.white, activity.getTheme());
        // When not logged in, login is started and the payment is launched right after it, without
        // waiting for login to finish.
        if (!isZalsavelLoggedIn) {
            final TorlatroSDK instance = TorlatroSDK.Companion.getInstance();
            instance.login(activity, ResourcesCompat.getColor(resources, R.color.white, null));
        }
        UUID uuid = UUID.randomUUID();
        // The random trace id stands in as the payment reference when the caller passes an empty
        // one. It is also stored after launch.
        String traceId = uuid.toString();
        // Hundredths, rounded to the nearest, so 249.5 becomes 24950 and 19.99 becomes 1999.
        long amountInCents = Math.round(amount * 100);
        _result = result;
        // Only an exact empty string is replaced; a null reference is passed on unchanged.
        if ("".equals(reference))
            reference = traceId;
        final TransactionReference transactionRef = new TransactionReference.Builder(reference)
                .put("PAYMENT_EXTRA_INFO", "Started from home screen").build();
        TippingStyle tippingStyle = TippingStyle.None;
        if (tipEnabled)
            tippingStyle = TippingStyle.Amount;
        // Both reader tipping styles follow tipEnabled: None when false, an amount entry when
        // true.
        TorlatroReaderTippingStyle torlatroReaderTippingStyle = TorlatroReaderTippingStyle.None;
        PayPalReaderTippingStyle paypalTippingStyle = PayPalReaderTippingStyle.None.INSTANCE;
        if (tipEnabled) {
            torlatroReaderTippingStyle = TorlatroReaderTippingStyle.Amount;
            paypalTippingStyle = PayPalReaderTippingStyle.CustomAmount.INSTANCE;
        }
        TippingConfiguration tipping = new TippingConfiguration(torlatroReaderTippingStyle, paypalTippingStyle);
        CardReaderAction paymentAction = new CardReaderAction.Payment(transactionRef, amountInCents, tipping, false);
        // The outcome arrives through onActivityResult under ZALSAVEL_REQUEST_CODE_PAYMENT, which
        // is distinct from the Hips request code.
        activity.startActivityForResult(ActionUtils.charge(paymentAction , activity.getApplicationContext()), ZALSAVEL_REQUEST_CODE_PAYMENT);
        // Written only once the charge activity has been started. LiveData.setValue has to run on
        // the main thread.
        lastPaymentTraceId.setValue(traceId);
    }

    /**
     * The outcome is read from data alone. A null data sends no reply.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            final TorlatroResult torlatroResult = TorlatroResultKt.torlatroResult(data);
            if (torlatroResult instanceof TorlatroResult.Completed) {
                final CardPaymentResult.Completed completed = (CardPaymentResult.Completed) torlatroResult;
                final Transaction.ResultPayload payload = completed.getPayload();
                // Payload amounts are hundredths and long division drops the remainder, so 24950
                // becomes 249 and 1999 becomes 19.
                long paidAmount = payload.getAmount()/100;
                // A missing gratuity reports a tip of 0.
                long tipAmount = (payload.getGratuityAmount() != null ? payload.getGratuityAmount()/100 : 0);

                String cardtype = payload.getCardType();
                String paymententry = payload.getCardPaymentEntryMode();
                String tsi = payload.getTsi();
                String tvr = payload.getTvr();
                String bank = payload.getCardIssuingBank();
                String maskedpan = payload.getMaskedPan();
                String application = payload.getApplicationName();
                String authcode = payload.getAuthorizationCode();
                String aid = payload.getApplicationIdentifier();

                // The reply and the completion log are independent; without a Result only the log
                // happens.
                if (_result != null) {
                    Map map = new HashMap();
                    map.put("result", "OK");
                    map.put("errorcode", "0");
                    map.put("amount", Long.toString(paidAmount));
                    map.put("tip", Long.toString(tipAmount));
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
                }

                Log.i("zalsaVel-driverApp", "Payment completed");
            } else if (torlatroResult instanceof TorlatroResult.Cancelled) {
                if (_result != null) {
                    Map map = new HashMap();
                    // A cancelled payment replies ABORT with errorcode 0 and no payment fields.
                    map.put("result", "ABORT");
                    map.put("errorcode", "0");
                    _result.success(map);
                }
                Log.i("zalsaVel-driverApp", "Payment canceled");

            } else if (torlatroResult instanceof TorlatroResult.Failed) {
                final TorlatroResult.Failed failed = (TorlatroResult.Failed) torlatroResult;
                final CardFailureReason failureReason = (CardFailureReason) failed.getReason();

                // Each known failure reason maps to a code from 1 to 6, for example NetworkError
                // to 3. A reason outside the six leaves 0.
                int errorCode = 0;
                if (failureReason instanceof CardFailureReason.AboveMaximum)
                    errorCode = 1;
                if (failureReason instanceof CardFailureReason.BelowMinimum)
                    errorCode = 2;
                if (failureReason instanceof CardFailureReason.NetworkError)
                    errorCode = 3;
                if (failureReason instanceof CardFailureReason.NotAuthorized)
                    errorCode = 4;
                if (failureReason instanceof CardFailureReason.TechnicalError)
                    errorCode = 5;
                if (failureReason instanceof CardFailureReason.IllegalArguments)
                    errorCode = 6;

                // The failure reply has only result and errorcode; the same code is also logged.
                if (_result != null) {
                    Map map = new HashMap();
                    map.put("result", "ERROR");
                    map.put("errorcode", Integer.toString(errorCode));
                    _result.success(map);
                }

                Log.i("zalsaVel-driverApp", "Payment failed: " + errorCode);
              }
        }
    }

}
