/*
 * Builds the JSON body of an update request. The constructor fills in SDK, last-location and
 * platform fields, then chained setters add conversation, protocol, response and serial fields to
 * the same JSONObject and return this. build serializes the object. Checked JSON exceptions are
 * rethrown unchecked through sneakyThrow, so the fluent methods declare none.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update;

import com.torlatro.sdk.commons.network.JsonKt;
import com.torlatro.sdk.core.os.LocationData;
import com.torlatro.sdk.meta.AppInfo;
import com.torlatro.sdk.meta.PlatformInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * main UpdateRequest implementation
 */
public final class UpdateRequestImpl implements UpdateRequest {

    public final JSONObject request;

    public UpdateRequestImpl(AppInfo appInfo, PlatformInfo platformInfo, LocationData locationData) {
        try {
            JSONObject request = new JSONObject();
            JsonKt.putSdkInfo(request, appInfo);
            JsonKt.putLastLocation(request, locationData);
            JsonKt.putPlatformInfo(request, platformInfo);

            this.request = request;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public UpdateRequest context(String context) {
        try {
            // put with a null context removes any existing key. The setters that use putOpt
            // instead skip null values and leave earlier values in place.
            request.put("CONVERSATION_CONTEXT", context);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        return this;
    }

    @Override
    public UpdateRequest protocolState(String protocolState) {
        try {
            request.putOpt("EMV_PROTOCOL_STATE", protocolState);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        return this;
    }

    @Override
    public UpdateRequest responses(List<byte[]> responses) {
        try {
            // Calling any setter again overwrites its key, because every call writes into the one
            // shared object.
            JsonKt.putBuffer(request, "RESPONSE_PAYLOADS", responses);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        return this;
    }

    @Override
    public UpdateRequest serial(String serialNumber) {
        try {
            request.putOpt("READER_SERIAL_NUMBER", serialNumber);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        return this;
    }

    @Override
    public String build() {
        // The object is serialized on each call, so later setter calls change what build returns.
        return toString();
    }

    @Override
    public String toString() {
        return request.toString();
    }

    // Rethrows checked JSON exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
