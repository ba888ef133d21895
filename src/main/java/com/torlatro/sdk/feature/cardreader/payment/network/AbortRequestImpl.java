/*
 * Builds the JSON body of an abort request for a card reader payment. The constructor fills one
 * request object with SDK, location and platform data. The fluent setters add the reader
 * identifier and reversal reason to that object, or write the local UUID and transaction
 * references into a separate references object. build nests the references under REFERENCES and
 * serialises the request, so values set after a build appear only in the next build.
 */
package com.torlatro.sdk.feature.cardreader.payment.network;

import com.torlatro.sdk.commons.network.JsonKt;
import com.torlatro.sdk.core.os.LocationData;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.meta.AppInfo;
import com.torlatro.sdk.meta.PlatformInfo;

import java.util.UUID;

import org.json.JSONObject;

public final class AbortRequestImpl implements AbortRequest {

    /**
     * Holds the local UUID and transaction references; it joins request only when build runs.
     */
    public final JSONObject references;
    public final JSONObject request;

    public AbortRequestImpl(final AppInfo appInfo, final PlatformInfo platformInfo, final LocationData location) {
        try {

            final JSONObject payload = new JSONObject();
            JsonKt.putSdkInfo(payload, appInfo);
            JsonKt.putLastLocation(payload, location);
            JsonKt.putPlatformInfo(payload, platformInfo);

            this.request = payload;
            this.references = new JSONObject();

        } catch (Throwable tr) {
            // sneakyThrow is declared to return RuntimeException only so this line can be a throw;
            // the caught throwable, checked or not, passes through unchanged.
            throw sneakyThrow(tr);
        }
    }

    @Override
    public String build() {
        try {

            // The same references object is put again on each call, so build can run repeatedly
            // and each result shows the setters called so far.
            request.put("REFERENCES", references);

            return request.toString();
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public AbortRequest identifier(final String readerIdentifier) {
        try {

            // putOpt writes nothing for a null identifier, so the key is simply left out.
            request.putOpt("READER_IDENTIFIER", readerIdentifier);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public AbortRequest localId(final UUID localId) {
        try {

            // A null localId fails here on toString.
            references.put("localUUID", localId.toString());

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public AbortRequest reason(final String reason) {
        try {

            request.putOpt("REVERSAL_REASON", reason);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public AbortRequest reference(final TransactionReference entry) {

        entry.packToObject$torlatro_payments_sdk(references);

        return this;
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable tr) throws T {
        throw (T) tr;
    }
}
