/*
 * Serialises the JSON body of a finalize request for a card reader payment. Construction seeds a
 * request object with SDK, location and platform data, and the fluent setters either add the
 * reader identifier to it or fill a separate references object with the local UUID and transaction
 * references. build nests that references object under REFERENCES and returns the text, so setters
 * take effect only if called before the build whose output is sent.
 */
package com.torlatro.sdk.feature.cardreader.payment.network;

import com.torlatro.sdk.commons.network.JsonKt;
import com.torlatro.sdk.core.os.LocationData;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.meta.AppInfo;
import com.torlatro.sdk.meta.PlatformInfo;

import java.util.UUID;

import org.json.JSONObject;

public final class FinalizeRequestImpl implements FinalizeRequest {

    /**
     * Filled by localId and reference; request gets it only inside build.
     */
    public final JSONObject references;
    public final JSONObject request;

    public FinalizeRequestImpl(final AppInfo appInfo, final PlatformInfo platformInfo, final LocationData location) {
        try {

            final JSONObject payload = new JSONObject();
            JsonKt.putSdkInfo(payload, appInfo);
            JsonKt.putLastLocation(payload, location);
            JsonKt.putPlatformInfo(payload, platformInfo);

            this.request = payload;
            this.references = new JSONObject();

        } catch (Throwable tr) {
            // Any failure, including a checked exception, is rethrown as is rather than wrapped.
            throw sneakyThrow(tr);
        }
    }

    @Override
    public String build() {
        try {

            // Putting the same object each time lets build be called more than once.
            request.put("REFERENCES", references);

            return request.toString();
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public FinalizeRequest identifier(final String readerIdentifier) {
        try {

            // With a null identifier putOpt adds no key at all.
            request.putOpt("READER_IDENTIFIER", readerIdentifier);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public FinalizeRequest localId(final UUID localId) {
        try {

            references.put("localUUID", localId.toString());

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public FinalizeRequest reference(final TransactionReference entry) {

        // No try block here, since this call is not wrapped for exceptions; the entry writes its
        // own fields into references.
        entry.packToObject$torlatro_payments_sdk(references);

        return this;
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable tr) throws T {
        throw (T) tr;
    }
}
