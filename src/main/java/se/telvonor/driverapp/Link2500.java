/*
 * Starts an external payment app for swipe, software update, agreement and purchase requests, and
 * turns its activity result into a string map for Flutter. Each launcher stores the caller's
 * Result in _result, builds an explicit ACTION_VIEW intent with a Type extra, and starts it under
 * its own request code. The host activity later hands the matching result to onActivityResult,
 * which answers that stored Result. Only one request can be pending: a new call replaces _result
 * before an earlier one is answered.
 */
package se.telvonor.driverapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class Link2500  {
    /**
     * Request codes tag each launch so onActivityResult and the host activity's routing check can
     * tell which request a result belongs to, so the four values must stay distinct.
     */
    static int LINK2500_REQUEST_CODE_PAYMENT = 681109;
    static int LINK2500_REQUEST_CODE_SWIPE = 681110;
    static int LINK2500_REQUEST_CODE_SWUPDATE = 681111;
    static int LINK2500_REQUEST_CODE_AGREEMENT = 681112;
    /**
     * Set by every launcher and read when the result arrives or in simulatePay; null until the
     * first launcher runs.
     */
    private MethodChannel.Result _result;

    void swipe(Activity activity, MethodChannel.Result result)
    {
        _result = result;
        // setPackage and setComponent together make the intent explicit, so only the named
        // activity receives it; if that app is not installed, startActivityForResult throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.frogne.paymentapp");
        intent.setComponent(new ComponentName("com.frogne.paymentapp", "com.frogne.paymentapp.MainActivity"));
        intent.putExtra("Type", "Swipe");
        // The answer comes back through the host activity's onActivityResult with this request
        // code.
        ActivityCompat.startActivityForResult(activity, intent, LINK2500_REQUEST_CODE_SWIPE, null);
    }

    void update(Activity activity, MethodChannel.Result result)
    {
        _result = result;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.frogne.paymentapp");
        intent.setComponent(new ComponentName("com.frogne.paymentapp", "com.frogne.paymentapp.MainActivity"));
        intent.putExtra("Type", "SwUpdate");
        ActivityCompat.startActivityForResult(activity, intent, LINK2500_REQUEST_CODE_SWUPDATE, null);
    }

    void agreement(Activity activity, MethodChannel.Result result)
    {
        _result = result;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.frogne.paymentapp");
        intent.setComponent(new ComponentName("com.frogne.paymentapp", "com.frogne.paymentapp.MainActivity"));
        intent.putExtra("Type", "Agreements");
        ActivityCompat.startActivityForResult(activity, intent, LINK2500_REQUEST_CODE_AGREEMENT, null);
    }

    void pay(double amount, String reference, Activity activity, MethodChannel.Result result)
    {
        _result = result;
        // The cast truncates toward zero, so 125.75 is sent as 125.
        int iAmount = (int)amount;
        if (amount == -9354.0) { // magic amount returns a simulated payment
             // Returns before any intent is built, so no external activity starts and the Result
             // is answered at once.
             simulatePay();
             return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.frogne.paymentapp");
        intent.setComponent(new ComponentName("com.frogne.paymentapp", "com.frogne.paymentapp.MainActivity"));
        intent.putExtra("Type", "Purchase");
        intent.putExtra("Amount",  iAmount);
        intent.putExtra("Reference", reference);
        ActivityCompat.startActivityForResult(activity, intent, LINK2500_REQUEST_CODE_PAYMENT, null);
    }

    /**
     * Answers the stored Result synchronously with fixed values whatever amount was asked (amount
     * "3", tip "1", a masked card number, an auth code and a sample receipt), using the same keys
     * as a successful purchase in onActivityResult.
     */
    void simulatePay()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("result", "OK");
        map.put("errorcode", "0");
        map.put("amount", String.valueOf(3));
        map.put("tip", String.valueOf(1));
        map.put("maskedpan", "521358******2504");
        map.put("authcode", "783993725777");
        String sampleReceipt = "EXEMPELTAXI AB\n" +
                "EXEMPELGATAN 1\n" +
                "123 45 EXEMPELSTAD\n" +
                "Org.nr 000000-0000\n" +
                "\n" +
                "Swedbank\n" +
                "BUTIKSNR: 0000000\n" +
                "TERM: 00000000-000000\n" +
                "2023-01-22 13:24\n" +
                "\n" +
                "MASTERCARD \n" +
                "************2504-0\n" +
                "AID: A0000000041010\n" +
                "TVR: 0000001000\n" +
                "TSI: E800\n" +
                "REF: 783993 725777 IB1\n" +
                "RESP: 00\n" +
                "PERIOD: 135\n" +
                "\n" +
                "KÖP\n" +
                "SEK                 1,00\n" +
                "Personlig kod\n" +
                "GODKÄNT\n" +
                "\n" +
                "\n" +
                "TACK FÖR BESÖKET \n" +
                "VÄLKOMMEN ÅTER\n" +
                "\n" +
                "\f\n" +
                "\n";
        map.put("receipt", sampleReceipt);
         _result.success(map);
    }

    /**
     * Each branch answers the stored Result exactly once through success, even on failure. Errors
     * appear only as result "ERROR" and errorcode "-1" inside the map, never through Result.error.
     * Unlisted request codes are ignored.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == LINK2500_REQUEST_CODE_SWIPE) {
            System.out.println("Code: " + resultCode);

            Map<String, String> map = new HashMap<String, String>();
            // Success needs result code 805 and an extras bundle; the Track2 extra may still be
            // absent, in which case the map carries null for the card number.
            if (resultCode == 805 && data != null && data.getExtras() != null) {
                String track = data.getExtras().getString("Track2");
                System.out.println("Track2 received: " + (track != null));

                map.put("result", "OK");
                map.put("errorcode", "0");
                map.put("RESULT_EXTRA_CARD_NUMBER", track);
                _result.success(map);
            } else {
                map.put("result", "ERROR");
                map.put("errorcode", "-1");
                _result.success(map);
            }
        }

        if (requestCode == LINK2500_REQUEST_CODE_PAYMENT) {
            Map<String, String> map = new HashMap<String, String>();

            int totalAmount, amount, tipAmount;
            String receipt="", cardNumber="", authCode="";
            amount = tipAmount = totalAmount = 0;
            // Extras are read before the result code is checked: missing int keys read as 0 and
            // missing string keys as null, while the defaults above stay when there is no bundle.
            if (data != null && data.getExtras() != null)
            {
                // Integer division by 100 drops the remainder: a TotalAmount of 12550 becomes 125,
                // and 99 becomes 0.
                totalAmount = data.getExtras().getInt("TotalAmount") / 100;
                amount =  data.getExtras().getInt("Amount") / 100;
                tipAmount = data.getExtras().getInt("TipAmount") / 100;
                cardNumber = data.getExtras().getString("CardNumber");
                receipt = data.getExtras().getString("Receipt");
                authCode = data.getExtras().getString("StanAuth");
                System.out.println("Track2: " + receipt);
            }
            // Success needs code 800 and extras; the reported amount is the total, while the
            // Amount extra is read but not placed in the map.
            if (resultCode == 800 && data != null && data.getExtras() != null) {
                map.put("result", "OK");
                map.put("errorcode", "0");
                map.put("amount", String.valueOf(totalAmount));
                map.put("tip", String.valueOf(tipAmount));
                map.put("maskedpan", cardNumber);
                map.put("authcode", authCode);
                map.put("receipt", receipt);
                _result.success(map);
            } else {
                map.put("result", "ERROR");
                map.put("errorcode", "-1");
                _result.success(map);
            }
        }

        if (requestCode == LINK2500_REQUEST_CODE_SWUPDATE) {
            System.out.println("Code: " + resultCode);

            Map<String, String> map = new HashMap<String, String>();
            // Only code 811 counts as success; data is not inspected.
            if (resultCode == 811) {
                map.put("result", "OK");
                map.put("errorcode", "0");
                _result.success(map);
            } else {
                map.put("result", "ERROR");
                map.put("errorcode", "-1");
                _result.success(map);
            }
        }

        if (requestCode == LINK2500_REQUEST_CODE_AGREEMENT) {
            System.out.println("Code: " + resultCode);

            Map<String, String> map = new HashMap<String, String>();
            if (resultCode == 809) // 0x329
            {
                map.put("result", "OK");
                map.put("errorcode", "0");
                _result.success(map);
            } else {
                map.put("result", "ERROR");
                map.put("errorcode", "-1");
                _result.success(map);
            }
        }
    }
}
