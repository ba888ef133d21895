/*
 * Builds the JSON body of a reader configuration request. The constructor fills one request object
 * with SDK, location and platform data, and each fluent setter writes one more field into that
 * same object before returning this. Unlike the payment requests there is no separate references
 * object, so build and toString both serialise request directly and return the same text.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration;

import com.torlatro.sdk.commons.network.JsonKt;
import com.torlatro.sdk.core.os.LocationData;
import com.torlatro.sdk.meta.AppInfo;
import com.torlatro.sdk.meta.PlatformInfo;

import java.util.List;

import org.json.JSONObject;

public final class ConfigRequestImpl implements ConfigRequest {

    /**
     * The only state; every setter mutates it and build reads it.
     */
    public final JSONObject request;

    public ConfigRequestImpl(final AppInfo appInfo, final PlatformInfo platformInfo, final LocationData location) {
        try {

            final JSONObject request = new JSONObject();
            JsonKt.putSdkInfo(request, appInfo);
            JsonKt.putLastLocation(request, location);
            JsonKt.putPlatformInfo(request, platformInfo);

            this.request = request;

        } catch (Throwable tr) {
            // Rethrows the caught throwable unchanged, so checked JSON errors escape without a
            // throws clause.
            throw sneakyThrow(tr);
        }
    }

    @Override
    public String build() {
        // Serialising needs no try block; calling this again after more setters gives the updated
        // text.
        return request.toString();
    }

    @Override
    public ConfigRequest context(final String context) {
        try {

            // Uses put rather than putOpt, so this field does not follow the putOpt skip-on-null
            // rule of the other setters.
            request.put("CONVERSATION_CONTEXT", context);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public ConfigRequest currency(final String currency) {
        try {

            // Lower-case key, unlike the upper-case keys of the other fields.
            request.putOpt("currency", currency);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public ConfigRequest identifier(final String readerIdentifier) {
        try {

            request.putOpt("READER_IDENTIFIER", readerIdentifier);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public ConfigRequest protocolState(final String protocolState) {
        try {

            request.putOpt("EMV_PROTOCOL_STATE", protocolState);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public ConfigRequest responses(final List<byte[]> responses) {
        try {

            // Encoding of the byte arrays is left to JsonKt.putBuffer.
            JsonKt.putBuffer(request, "RESPONSE_PAYLOADS", responses);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public ConfigRequest serial(final String serial) {
        try {

            request.putOpt("READER_SERIAL_NUMBER", serial);

            return this;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @Override
    public String toString() {
        // Same output as build.
        return request.toString();
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable tr) throws T {
        throw (T) tr;
    }
}
