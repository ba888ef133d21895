/*
 * Produces the JSON body of a refund request. The constructor puts SDK, platform and location data
 * into a request object, and the fluent setters add the refund amount and card payment UUID to it,
 * while transaction references go into a separate references object. build places that references
 * object under REFERENCES and serialises everything, so every setter meant for a request must run
 * before its build.
 */
package com.torlatro.sdk.feature.cardreader.payment.network;

import com.torlatro.sdk.commons.network.JsonKt;
import com.torlatro.sdk.core.os.LocationData;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.meta.AppInfo;
import com.torlatro.sdk.meta.PlatformInfo;

import org.json.JSONObject;

public final class RefundRequestImpl implements RefundRequest {

    /**
     * Written only by reference; nested into request by build.
     */
    public final JSONObject references;
    public final JSONObject request;

    public RefundRequestImpl(final AppInfo appInfo, final PlatformInfo platformInfo, final LocationData location) {
        try {

            final JSONObject payload = new JSONObject();
            JsonKt.putSdkInfo(payload, appInfo);
            JsonKt.putPlatformInfo(payload, platformInfo);
            JsonKt.putLastLocation(payload, location);

            this.request = payload;
            this.references = new JSONObject();

        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public RefundRequest amount(final long amount) {
        try {

            // Stored as a JSON number under REFERENCE_AMOUNT's sibling key REFUND_AMOUNT, with no
            // range check on the long value.
            request.put("REFUND_AMOUNT", amount);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public String build() {
        try {

            // Re-putting the one references object keeps repeated builds consistent with the
            // latest setters.
            request.put("REFERENCES", references);

            return request.toString();
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public RefundRequest cardPaymentUuid(final String cardPaymentUuid) {
        try {

            // Unlike the putOpt setters, this uses put, so the value is not dropped by putOpt's
            // null rule.
            request.put("CARD_PAYMENT_UUID", cardPaymentUuid);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public RefundRequest reference(final TransactionReference entry) {

        entry.packToObject$torlatro_payments_sdk(references);

        return this;
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable tr) throws T {
        throw (T) tr;
    }
}
