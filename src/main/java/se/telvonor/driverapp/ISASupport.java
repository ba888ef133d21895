/*
 * Answers each speed query from one of three sources. While a fetch runs, the reply is the last
 * result. When a nearby segment exists in the cached list, the reply comes from that list.
 * Otherwise a new AsyncTask downloads a square patch around the point and searches it.
 * CalculateSpeed, ReturnThreadResult and UpdateTask share callResultISA, bBusy, resLast and
 * _segments. bBusy is set before the cache or a fetch is tried and cleared by every non-busy
 * reply. Downloads decode a binary segment stream read over HttpURLConnection.
 */
package se.telvonor.driverapp;

import android.os.AsyncTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import se.talromex.coord.Coordinates;
import se.talromex.isa.ISAIO;
import se.talromex.isa.ISAPoint;
import se.talromex.isa.ISASegment;
import se.talromex.isa.client.ISAClient;
import se.talromex.isa.client.ISAClientException;

import timber.log.Timber;

/**
 * Looks up the speed limit at a position from segment patches fetched over HTTP. The last patch is
 * kept so nearby positions can be answered without a request. Replies go to the Result of the call
 * that started the lookup; a call made while a fetch runs is answered with the last result.
 */
public class ISASupport {
    boolean useStreetNames = false;
    /**
     * Last non-busy reply, sent again while bBusy is set; starts as 0 and 0.
     */
    ISAResult resLast;
    String USER_AGENT = "ISA";
    double _lat=0;
    double _lon=0;
    /**
     * Side of the requested square patch; UpdateTask starts the square half of this (1000) below
     * the point on both axes.
     */
    int _meters=2000;
    /**
     * Segments of the last downloaded patch. It stays null until a fetch returns, is written by
     * the background task and is read by CalculateSpeed.
     */
    List<ISASegment> _segments = null;
    HttpClient httpClient;
    String _URL;
    /**
     * bBusy marks a lookup in progress; nBusyInARow counts busy replies toward the release in
     * ReturnThreadResult.
     */
    boolean bBusy = false;
    int nBusyInARow = 0;
    String serviceUri;
    String apiKey;
    /**
     * Result that the next ReturnThreadResult answers. Busy replies swap it briefly, and
     * UpdateTask restores its own Result before replying.
     */
    private MethodChannel.Result callResultISA;
    private final ISAClient isa;

    public ISASupport(String URLserver)
    {
        _URL = URLserver;
        serviceUri = URLserver;
        resLast = new ISAResult();
        resLast.speed = 0;
        resLast.allowed_speed = 0;
        httpClient = new DefaultHttpClient();
        isa = new ISAClient(serviceUri, httpClient);
        apiKey = "YOUR_ISA_API_KEY";
        isa.setApiKey(apiKey);
    }

    /**
     * Each call gets one ReturnThreadResult for its Result: at once when busy or cached, or later
     * from onPostExecute after a fetch.
     */
    public void CalculateSpeed(float speed,double lat, double lon, MethodChannel.Result result){
        // Start lengthy operation in a background thread
        _lat = lat;
        _lon = lon;
        Timber.tag("ISA").i("CalculateSpeed: %s", String.valueOf(bBusy));
        // process old request, as we do not want to build a queue
        if (bBusy) {
            MethodChannel.Result pending = callResultISA;
            callResultISA = result;
            // As a busy reply it leaves resLast and bBusy untouched and only counts toward the
            // release.
            ReturnThreadResult(resLast,true,true);
            callResultISA = pending;
            return;
        }
        // The busy reply above goes to this call's Result and carries the previous full
        // result; the running fetch still answers the Result that started it.
        callResultISA = result;
        bBusy = true;
        // From here on, the nearest-segment search works on this SWEREF 99 TM planar point.
        ISAPoint isaPoint = Coordinates.latLonToSweref99TM(_lat,_lon);
        if (_segments != null) {
            // Uses the same distance limit of 30 as the search after a download; null means no
            // segment is close enough, so a fetch follows.
            ISASegment segCached = ISASegment.calculateNearestSegment(_segments, null, isaPoint, 30);
            if (segCached != null) {
                Timber.tag("ISA").i("Cached: " + segCached.speedLimit);
                ISAResult cachedResult = new ISAResult();
                cachedResult.speed = speed;
                cachedResult.allowed_speed = segCached.speedLimit;
                // A cached reply is non-busy, so it clears bBusy and becomes resLast without any
                // request.
                ReturnThreadResult(cachedResult, true, false);
                return;
            }
        }
        new UpdateTask(this, speed, isaPoint).execute();
    }

    public void ReturnThreadResult(ISAResult result,boolean bCached,boolean bBusyResult){
        String text;
        if (bBusyResult) {
            text = "Busy last result";
        }
        else if (bCached)
        {
            text = "Cached result";
        }
        else {
            text = "Normal result";
        }
        String jsonResult;
        // Speed 50 with limit 70 gives { "speed": 50.0,"allowed_speed": 70.0  }.
        jsonResult = "{ \"speed\": " + result.speed + ",";
        jsonResult += "\"allowed_speed\": " + result.allowed_speed + " ";
        jsonResult += " }";
        Timber.tag("ISA").i(text + ": " + jsonResult);
        // A null Result skips the reply but still runs the state update below. An exception from
        // success is logged rather than passed on.
        if (callResultISA != null) {
            try {
                callResultISA.success(jsonResult);
            } catch (Exception e) {
                Timber.tag("ISA").i("callResultISA problem: %s", e);
            }
        }
            if (!bBusyResult) {
                bBusy = false;
                resLast = result;
            } else {
                // The counter resets only here, so busy replies add up across fetches. The
                // eleventh one clears bBusy, letting the next call start a fetch while the old
                // task may still run.
                nBusyInARow++;
                if (nBusyInARow > 10) {
                    bBusy = false;
                    nBusyInARow = 0;
                }
            }
    }

    public static class UpdateTask extends AsyncTask<String, String, ISAResult> {

        float speed;
        ISAPoint _point;
        ISASupport parent;
        MethodChannel.Result callResult;

        public UpdateTask(ISASupport parent_,float fSpeed,ISAPoint point){
            parent = parent_;
            // Captured when constructed, right after CalculateSpeed stored this call's Result, so
            // later busy swaps cannot change which Result this task answers.
            callResult = parent_.callResultISA;
            speed = fSpeed;
            _point = point;
        }

        @Override
        protected ISAResult doInBackground(String... sUrl) {
            ISAResult result = null;
            float allowedSpeed = 0;
            try {
                // With 2000, a point at (500000, 6500000) requests the square starting at (499000,
                // 6499000) with side 2000.
                int nOffs = parent._meters / 2;
                ISAPoint pntStart = new ISAPoint(_point.x - nOffs, _point.y - nOffs);
                // A non-200 response or an early read failure yields an empty list that replaces
                // the cached patch. An exception leaves the previous _segments for the search
                // below.
                parent._segments = parent.fetchSegmentList(pntStart, parent._meters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ISASegment seg;
            if (parent._segments != null) {
                seg = ISASegment.calculateNearestSegment(parent._segments, null, _point, 30);
                if (seg != null) {
                    allowedSpeed = seg.speedLimit;
                    Timber.tag("ISA").i(seg.streetName);
                }
            }
            // With no segment within 30, or none fetched, allowed_speed is 0.
            result = new ISAResult();
            result.allowed_speed = allowedSpeed;
            result.speed = speed;

            return result;
        }

        @Override
        protected void onPostExecute(ISAResult result) {
            // Answers the Result of the call that started this fetch, even after busy replies have
            // let a newer call start another one.
            parent.callResultISA = callResult;
            parent.ReturnThreadResult(result,false,false);
        }
    }

    /**
     * Collects every delivered segment in stream order and discards the data version. Read errors
     * handled inside fetchCachedSegments show up as a shorter or empty list.
     */
    public ArrayList<ISASegment> fetchSegmentList(ISAPoint point,int meters) throws ISAClientException{
        final ArrayList<ISASegment> segments = new ArrayList<ISASegment>();
        fetchCachedSegments(point, meters, new ISAClient.SegmentConsumer() {
            @Override
            public void setDataVersion(int dataVersion) {
            }
            @Override
            public boolean consumeSegment(ISASegment seg, int id, int total) {
                segments.add(seg);
                return true;
            }
        });
        return segments;
    }
    private BufferedReader contentReader(HttpEntity entity) throws IOException {
        return new BufferedReader(new InputStreamReader(inputStream(entity)), 1024);
    }

    /**
     * Wraps the content in a GZIPInputStream when Content-Encoding is gzip in any letter case;
     * otherwise returns it as is.
     */
    private InputStream inputStream(HttpEntity entity) throws IOException {
        InputStream stream = entity.getContent();
        if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
            stream = new GZIPInputStream(stream);
        }
        return stream;
    }

    /**
     * Returns how many segments reached consumer: 0 for a non-200 response or a failure before the
     * count, and a partial count if reading breaks midway.
     */
    public int fetchCachedSegments(ISAPoint point, int selectedSize, final ISAClient.SegmentConsumer consumer) throws ISAClientException {
        int size = 0;
        // Point (499000, 6499000) with size 2000 gives serviceUri followed by
        // /patch/499000_6499000_2000.cdnisa.
        String addr = serviceUri + String.format("%s/%d_%d_%d.cdnisa", "/patch", point.x, point.y, selectedSize);

        HttpURLConnection urlConnection = null;
        DataInputStream dis = null;

        URL url = null;
        try {
            url = new URL(addr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Open connection to url
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            if (apiKey != null)
                urlConnection.setRequestProperty("API-Key", apiKey);
            // Let web server know that we want to receive gzipped stream
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setUseCaches(true);
            // Up to 4 weeks
            urlConnection.addRequestProperty("Cache-Control", "max-stale=2419200");
            Timber.tag("ISA").i(String.format("URL: %s, return:%d", addr, urlConnection.getResponseCode()));
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // If stream is gzipped...
                String contentEncoding = urlConnection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    // Uncompress stream on the fly
                    dis = new DataInputStream(new GZIPInputStream(urlConnection.getInputStream()));
                } else {
                    dis = new DataInputStream(urlConnection.getInputStream());
                }
                // The stream holds a header, whose data version goes to consumer, then a
                // big-endian int count and that many segments; a count of 0 or less reads none.
                consumer.setDataVersion(ISAIO.readHeader(dis).dataVersion);
                final int segmentsToRead = dis.readInt();
                for (int i = 0; i < segmentsToRead; i++) {
                    consumer.consumeSegment(ISAIO.readSegment(dis), i, segmentsToRead);
                    size++;
                }
                dis.close();
                urlConnection.getInputStream().close();
                urlConnection.disconnect();
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            // Closes the stream and disconnects on every path, including an IOException partway
            // through; after success it repeats the closes above.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return size;
    }
}
