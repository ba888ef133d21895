// Plain stand-in of the other payment app that Link2500 reaches by intents: it answers each request type with the
// result code and extras that the app reads (800 purchase, 805 card swipe, 809 agreements, 811 software update), or
// refuses when told to. Amounts come back in hundredths.
package se.telvonor.driverapp.standin;

import android.app.Activity;
import android.content.Intent;

public class PaymentApp {
    public static final String PACKAGE = "com.frogne.paymentapp";

    private final String cardNumber;
    private final int tip;
    private boolean refuseNext;
    private int stan;

    /** A card that the customer presents, and the tip (in whole units) that the customer adds to a purchase. */
    public PaymentApp(String cardNumber, int tip) {
        this.cardNumber = cardNumber;
        this.tip = tip;
    }

    /** The next request is refused (the customer or the app cancels). */
    public void refuseNext() {
        refuseNext = true;
    }

    public ActivityHost.Answer answer(Intent request) {
        if (refuseNext) {
            refuseNext = false;
            return new ActivityHost.Answer(Activity.RESULT_CANCELED, null);
        }
        Intent data = new Intent();
        switch (String.valueOf(request.getStringExtra("Type"))) {
            case "Purchase": {
                int amount = request.getIntExtra("Amount", 0);
                String masked = cardNumber.substring(0, 6) + "******" + cardNumber.substring(cardNumber.length() - 4);
                String auth = String.format("%06d", ++stan);
                data.putExtra("Amount", amount * 100);
                data.putExtra("TipAmount", tip * 100);
                data.putExtra("TotalAmount", (amount + tip) * 100);
                data.putExtra("CardNumber", masked);
                data.putExtra("StanAuth", auth);
                data.putExtra("Receipt", "REF: " + request.getStringExtra("Reference") + "\n" + masked + "\nAUTH: " + auth
                        + "\nTOTAL: " + (amount + tip) + "\n");
                return new ActivityHost.Answer(800, data);
            }
            case "Swipe":
                data.putExtra("Track2", cardNumber + "=" + "2512" + "101");
                return new ActivityHost.Answer(805, data);
            case "Agreements":
                return new ActivityHost.Answer(809, null);
            case "SwUpdate":
                return new ActivityHost.Answer(811, null);
            default:
                return new ActivityHost.Answer(Activity.RESULT_CANCELED, null);
        }
    }
}
