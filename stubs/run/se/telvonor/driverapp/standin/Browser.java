// Plain stand-in of the phone's web browser, for runs under Robolectric: it opens the web address of a VIEW intent
// (only the stand-in services on 127.0.0.1 are served here), follows the page's redirects, and when a page sends it to
// an address that is not on the web (an app's redirect such as telvonor://izettleauth?code=...) it hands that address
// back as the VIEW intent that Android would send to the app that declares it.
package se.telvonor.driverapp.standin;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Browser {
    /** Opens the page of [view]; the intent the last page sends out of the browser, or null when it stays on a page. */
    public Intent open(Intent view) throws IOException {
        String address = view.getDataString();
        for (int hops = 0; hops < 10 && address != null; hops++) {
            Uri uri = Uri.parse(address);
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            try (InputStream page = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (page != null) page.readAllBytes();
            }
            connection.disconnect();
            if (code < 300 || code >= 400 || location == null) return null;
            address = Uri.parse(location).getScheme() != null ? location : new URL(new URL(address), location).toString();
        }
        return null;
    }
}
