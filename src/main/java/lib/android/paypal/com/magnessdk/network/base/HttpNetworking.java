/*
 * Sends a byte payload as an HTTPS POST to a configured URI and captures the response body and the
 * "correlation-id" header. Callers set the headers and URI, call execute, then read the results
 * through getResponseContent and getPayPalDebugId. Those results live in instance fields that each
 * execute call overwrites. The socket factory is built once in the constructor and reused for
 * every request.
 */
package lib.android.paypal.com.magnessdk.network.base;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import lib.android.paypal.com.magnessdk.SensorConstants;
import lib.android.paypal.com.magnessdk.SensorJson;
import lib.android.paypal.com.magnessdk.log.Logger;

public class HttpNetworking implements MagnesNetworking {

    /**
     * Set by execute: the full body on status 200 and an empty array on other statuses. It is not
     * assigned when an exception occurs, so it keeps its previous value, which starts as null.
     */
    public byte[] responseContent;
    public String correlationId = null;
    public final SecureSocketFactory sslSocketFactory;
    public Map<String, String> headers = new HashMap<>();
    public Uri uri;

    public HttpNetworking() throws Exception {
        sslSocketFactory = createSslFactory();
    }

    public final SecureSocketFactory createSslFactory() throws SSLException {
        return SecureSocketFactory.create();
    }

    @Override
    public void setHeader(Map<String, String> someHeaders) {
        // Replaces the previous map rather than merging into it. A null map makes execute throw
        // inside its try block, so it returns the failure status.
        headers = someHeaders;
    }

    @Override
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public byte[] getResponseContent() {
        return responseContent;
    }

    @Override
    public String getPayPalDebugId() {
        return correlationId;
    }

    @Override
    public int execute(byte[] content) {

        int res;
        HttpsURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // We first create a java.net.URL object using the
            // url.
            URL url = new URL(uri.toString());

            // Now we need to create the actual connection object.
            connection = (HttpsURLConnection) url.openConnection();

            // We set up the following attributes of the connection.
            connection
                .setReadTimeout(SensorConstants.Http.Config.HTTP_READ_TIMEOUT.value);
            connection
                .setConnectTimeout(SensorConstants.Http.Config.HTTP_CONNECT_TIMEOUT.value);
            connection
                .setRequestMethod(SensorConstants.Http.Method.POST.value);

            connection
                .setSSLSocketFactory(sslSocketFactory);

            connection.setDoOutput(true);
            // Fixed-length mode expects exactly content.length bytes to be written, so the single
            // write below must send the whole array; null content throws and yields the failure
            // status.
            connection.setFixedLengthStreamingMode(content.length);

            for (Map.Entry<String, String> e : headers
                .entrySet()) {
                connection.setRequestProperty(e.getKey().toString(), e
                    .getValue().toString());
            }

            outputStream = connection.getOutputStream();
            outputStream.write(content);
            outputStream.flush();

            int response = connection.getResponseCode();
            // Read before branching on the status, so the debug id is captured for non-200
            // responses as well.
            correlationId = connection.getHeaderField("correlation-id");

            if (response == 200) {
                bufferedInputStream = new BufferedInputStream(
                    connection.getInputStream());

                byte[] buffer = new byte[SensorConstants.Http.Config.READ_BYTE.value];
                ByteArrayOutputStream allBytes = new ByteArrayOutputStream();
                int read;
                // Copies the stream in chunks of READ_BYTE bytes until read returns -1 at end of
                // stream.
                while ((read = bufferedInputStream.read(buffer)) != -1) {
                    allBytes.write(buffer, 0, read);
                }
                responseContent = allBytes.toByteArray();
                res = response;
            } else {
                // Any status other than 200 gets an empty body, but the real status code is still
                // returned.
                responseContent = new byte[0];
                res = response;
            }
        } catch (Exception ex) {
            // if anything goes wrong we log it and continue

            Logger.log(getClass(), 3, ex);
            // Any exception, such as a null uri, an unreachable host or a non-HTTPS URL failing
            // the cast, collapses into this single status value.
            res =
                    SensorConstants.Http.Status.HTTP_STATUS_FAILED.value;
        } finally {
            SensorJson.closeQuietly(HttpNetworking.class, bufferedInputStream);
            SensorJson.closeQuietly(HttpNetworking.class, outputStream);

            // The connection is null when URL parsing or opening failed, so disconnect is skipped.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return res;
    }
}
