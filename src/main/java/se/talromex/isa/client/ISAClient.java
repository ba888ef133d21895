package se.talromex.isa.client;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import se.talromex.isa.ISAIO;
import se.talromex.isa.ISAPoint;
import se.talromex.isa.ISASegment;

/**
 * Can be used to access the ISA server APIs through a straight-forward
 * Java API instead of the REST interface.
 */
public class ISAClient
{
   /**
    * Every path begins with a slash and is appended directly to serviceUri, so serviceUri should
    * not end with one.
    */
   private static final String ISA_URI_PATH = "/isa";
   private static final String VERSION_URI_PATH = "/version";
   private static final String REGION_URI_PATH = "/region";
   private static final String CORRECTION_URI_PATH = "/correction";
   private static final String PATCH_URI_PATH = "/patch";

   private String serviceUri;
   private HttpClient httpClient;

   /**
    * When set, "names" is sent with an empty value as a flag, and street names are read back where
    * the reply carries them.
    */
   boolean useStreetNames;
   private String userName;
   private String apiKey;
   private String token;
   private String coreServiceUri;

   /**
    * Creates a new ISAClient.
    * 
    * @param serviceUri URI of ISA server.
    * @param httpClient The org.apache.http.client.HttpClient to use for requests.
    */
   public ISAClient(String serviceUri, HttpClient httpClient)
   {
      // A null httpClient is accepted here, but every request then fails and the failure is
      // wrapped in ISAClientException.
      this.serviceUri = serviceUri;
      this.httpClient = httpClient;
      if ( httpClient != null )
         httpClient.getParams().setParameter("http.useragent", "Talromex_ISA_ClientAPI/1.2 (Java)");
   }

   /**
    * Shortcut to create a new ISAClient, with a default HTTP client.
    * 
    * @param serviceUri URI of ISA server.
    */
   public ISAClient(String serviceUri)
   {
      this(serviceUri, new DefaultHttpClient());
   }

   /**
    * Gets version and timestamps of most recently imported data.
    * 
    * @return Info on speed limit data.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public DataVersion fetchDataVersion() throws ISAClientException
   {
      // The reply has three lines: version, import time and publish time, both times as epoch
      // milliseconds. A missing line or one that is not a number ends in a wrapped exception.
      try
      {
         HttpResponse resp = postRequest(VERSION_URI_PATH, null, false, true);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            // The body is consumed even on error so the connection is released for the next
            // request.
            resp.getEntity().consumeContent();
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode(),
                  resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         BufferedReader br = contentReader(ent);

         DataVersion dv = new DataVersion();
         try
         {
            dv.version = Integer.parseInt(br.readLine());

            String ln = br.readLine();
            dv.importedDate = new Date(Long.parseLong(ln));
            ln = br.readLine();
            dv.publishedDate = new Date(Long.parseLong(ln));
         } catch (RuntimeException re)
         {
            ent.consumeContent();
            throw re;
         }

         ent.consumeContent();
         return dv;
      } catch (Exception e)
      {
         // Rethrown as is so it is not wrapped a second time. Any other failure, such as I/O or
         // number parsing, is wrapped.
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * Gets a list of regions. The Region can be used as input
    * to {@link #fetchRegion(Region, File)}.
    * 
    * @return List of Region.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public List<Region> fetchRegions() throws ISAClientException
   {
      // Each non-comment line is one region with eight tab-separated columns. Fewer columns end in
      // a wrapped exception.
      try
      {
         HttpResponse resp = postRequest(REGION_URI_PATH, null, false, true);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            resp.getEntity().consumeContent();
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode(),
                  resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         BufferedReader br = contentReader(ent);

         String ln;
         ArrayList<Region> regions = new ArrayList<Region>();
         try
         {
            while ( (ln=br.readLine())!=null )
            {
               // A line is skipped as a comment when it starts with '#' after trimming.
               if ( ln.trim().startsWith("#") )
                  continue;
               String[] cols = ln.split("\t");
               Region r = new Region();
               r.name = cols[0];
               r.id = cols[1];
               r.topy = Integer.parseInt(cols[2]);
               r.leftx = Integer.parseInt(cols[3]);
               r.bottomy = Integer.parseInt(cols[4]);
               r.rightx = Integer.parseInt(cols[5]);
               r.gridsize = Integer.parseInt(cols[6]);
               r.filesize = Long.parseLong(cols[7]);
               regions.add(r);
            }
         } catch (RuntimeException re)
         {
            ent.consumeContent();
            throw re;
         }

         ent.consumeContent();
         return regions;
      } catch (Exception e)
      {
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * Downloads one region to a File. The region can be fetched using {@link #fetchRegions()}.
    * 
    * @param region The region to download.
    * @param file File where region is saved.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public void fetchRegion(Region region, File file) throws ISAClientException
   {
      fetchRegion(region, file, null);
   }
   
   /**
    * Downloads one region to a File. The region can be fetched using {@link #fetchRegions()}.
    * 
    * @param region The region to download.
    * @param file File where region is saved.
    * @param listener Optional - used to report progress. May be null, if progress
    *          feedback is not needed.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public void fetchRegion(Region region, File file, ProgressListener listener) throws ISAClientException
   {
      try
      {
         // Gzip is not requested because raw bytes go straight to the file without passing through
         // inputStream(), so a compressed reply would be stored compressed.
         HttpResponse resp = postRequest(REGION_URI_PATH + "/" + region.id, null, false, false);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            resp.getEntity().consumeContent();
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode(),
                  resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         byte[] buf = new byte[1024];
         int len;
         InputStream is = ent.getContent();
         // This is negative when the server sends no length, and the listener then receives that
         // negative total.
         long totalLen = ent.getContentLength();
         long soFarLen = 0;
         FileOutputStream fos = new FileOutputStream(file);
         boolean written = false;
         try
         {
            // A read of 0 or -1 ends the copy.
            while ( (len=is.read(buf)) > 0 )
            {
               fos.write(buf, 0, len);
               soFarLen += len;
               if ( listener != null )
                  listener.onProgress(soFarLen, totalLen);
            }
            written = true;
         } finally
         {
            fos.close();
            if ( !written )
               file.delete();
         }
         
         ent.consumeContent();
         // Final call with both values equal so listeners can mark completion. When the length is
         // unknown this is (-1, -1).
         if ( listener != null )
            listener.onProgress(totalLen, totalLen);
      } catch (Exception e)
      {
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * Fetches a set of segments closest to the given point. This is a lightweight call -
    * the full speed limit-map data is downloaded as large pieces using
    * {@link #fetchSegments(ISAPoint, int, SegmentConsumer)}.
    * 
    * @param latitude WGS84 latitude, decimal number format.
    * @param longitude WGS84 longitude, decimal number format.
    * @param maxResults Maximum number of segments to fetch.
    * @param maxDistance Search distance away from the origin (given by latitude
    *       and longitude).
    * @return List of segments, with the extra field indicating the distance
    *       from the origin given by latitude and longitude.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public ArrayList<ISASegment> fetchNearestSegments(double latitude,
         double longitude, int maxResults, float maxDistance)
            throws ISAClientException
   {
      // Sends "lat", "lon", "count", "size" and "op=nearest". Numbers use Java's toString forms,
      // e.g. 57.7 becomes "57.7".
      HashMap<String, String> para = new HashMap<String, String>();
      para.put("lat", Double.toString(latitude));
      para.put("lon", Double.toString(longitude));
      para.put("count", Integer.toString(maxResults));
      para.put("size", Float.toString(maxDistance));
      para.put("op", "nearest");
      if ( useStreetNames )
         para.put("names", "");
      try
      {
         HttpResponse resp = postRequest(ISA_URI_PATH, para, false, true);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            resp.getEntity().consumeContent();
            // Unlike the other methods, this error carries no status, so getStatus() returns null
            // here.
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         BufferedReader br = contentReader(ent);

         String ln;
         ArrayList<ISASegment> segments = new ArrayList<ISASegment>();
         try
         {
            while ( (ln=br.readLine()) != null )
            {
               if ( ln == null )
                  return null;
               // An empty line has no first character and ends in a wrapped exception.
               if ( ln.charAt(0) == '#' )
                  continue;
               // The server may report an error inside a 200 reply. Any line containing "ERR" becomes
               // the exception message.
               if ( ln.contains("ERR") )
               {
                  ent.consumeContent();
                  throw new ISAClientException(ln.trim(),
                        resp.getStatusLine().getStatusCode());
               }
               // Columns are id, distance, speed limit, conditional speed limit, and an optional
               // street name. The distance is kept only as text in extra, e.g. "distance 12.5".
               String[] cols = ln.split("\t");
               ISASegment s = new ISASegment();
               s.id = Integer.parseInt(cols[0]);
               s.extra = "distance " + cols[1];
               s.speedLimit = Short.parseShort(cols[2]);
               s.conditionalSpeedLimit = Short.parseShort(cols[3]);
               if ( cols.length > 4 )
                  s.streetName = cols[4];
               segments.add(s);
            }
         } catch (RuntimeException re)
         {
            ent.consumeContent();
            throw re;
         }
         ent.consumeContent();
         return segments;
      } catch (Exception e)
      {
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * Fetches segments and consumes them using the given consumer. Convenience method
    * that collects all segments into a simple list.
    * <p>
    * Example: Get all segments in the patch containing the coordinate 
    * 57.700000 N, 11.900000 E:
    * <pre>
    * ISAClient c = new ISAClient(serviceUri);
    * ISAPoint p = c.convertCoordinates(57.7, 11.9);
    * List<ISASegment> sl = c.fetchSegmentList(p, 0);
    * </pre>
    * 
    * @param patchMiddlePoint The middle of a patch. Get the patch middle point using
    *       {@link #convertCoordinates(double, double)}.
    * @param patchSize Patch size, sent to the server as part of the patch path.
    * @return List of ISASegment objects of the patch.
    * @see #fetchSegments(ISAPoint, int, SegmentConsumer)
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public ArrayList<ISASegment> fetchSegmentList(final ISAPoint patchMiddlePoint, int patchSize) throws ISAClientException
   {
      final ArrayList<ISASegment> segments = new ArrayList<ISASegment>();
      // Ignores the data version and always returns true, so every segment of the patch is
      // collected.
      fetchSegments(patchMiddlePoint, patchSize,
            new SegmentConsumer()
            {
               @Override
               public void setDataVersion(int newVersion)
               {
               }
               @Override
               public boolean consumeSegment(ISASegment segment, int current,
                     int numberOfSegments)
               {
                  segments.add(segment);
                  return true;
               }
            });
      return segments;
   }

   /**
    * Fetches segments and consumes them using the given consumer interface.
    * This method uses internally a binary format, and consumes segments from
    * the HTTP as they are parsed; hence the entire segments list is never
    * returned nor stored in memory by this method.
    * <p>
    * Example: Get all segments in the patch containing the coordinate 
    * 57.700000 N, 11.900000 E:
    * <pre>
    * ISAClient c = new ISAClient(serviceUri);
    * ISAPoint p = c.convertCoordinates(57.7, 11.9);
    * final List<ISASegment> sl = new ArrayList<ISASegment>();
    * c.fetchSegments(p, 0, new ISAClient.SegmentConsumer() {
    *    @Override public void setDataVersion(int newVersion) {}
    *    @Override public boolean consumeSegment(ISASegment segment, int i, int total) {
    *       sl.add(segment);
    *       return true;
    *    }
    * });
    * </pre>
    * 
    * @param patchMiddlePoint The middle of a patch. Get the patch middle
    *       point using {@link #convertCoordinates(double, double)}.
    * @param patchSize Patch size, sent to the server as part of the patch path.
    * @param consumer An implmenented consumer, typically one that will process
    *       segments to some internal data structure. Another is one that writes
    *       to disk for later processing.  <br>
    *       IMPORTANT!<br>
    *       fetchSegments will call
    *       {@link SegmentConsumer#setDataVersion(int)} prior any segment is
    *       produced; implementations must make use of the newVersion information
    *       to avoid writing data for different data versions.
    * @return Number of segments accepted by the consumer.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public int fetchSegments(ISAPoint patchMiddlePoint, int patchSize, SegmentConsumer consumer) throws ISAClientException
   {
      HashMap<String, String> para = new HashMap<String, String>();
      // Asks the server for binary format version 5. ISAIO must read that same layout.
      para.put("formatVersion", Integer.toString(ISAIO.FILE_FORMAT_VERSION));
      if ( useStreetNames )
         para.put("names", "");
      try
      {
         // E.g. x=123, y=456, patchSize=0 gives "/patch/123_456_0.cdnisa".
         String uri = String.format("%s/%d_%d_%d.cdnisa",
               PATCH_URI_PATH, patchMiddlePoint.x, patchMiddlePoint.y, patchSize);
         HttpResponse resp = postRequest(uri, para, false, true);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            resp.getEntity().consumeContent();
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode(),
                  resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         // Any reply that is not octet-stream is taken as a text error, and its first line becomes
         // the exception message.
         boolean binContent = ent.getContentType().getValue().startsWith("application/octet-stream");
         if ( !binContent )
         {
            BufferedReader br = contentReader(ent);
            String ln = br.readLine();
            ent.consumeContent();
            throw new ISAClientException("Server: " + ln.trim(),
                  resp.getStatusLine().getStatusCode());
         }
         
         // Read order is fixed: header, then segment count as an int, then that many segments.
         DataInputStream dis = new DataInputStream(inputStream(ent));
         // Called before any segment, as the consumer contract requires.
         consumer.setDataVersion(ISAIO.readHeader(dis).dataVersion);
         int totalCount = dis.readInt(); 
         int count = 0;
         boolean continueReading = true;
         // Stops early when the consumer returns false. The unread rest of the body is then
         // discarded by consumeContent().
         while ( count<totalCount && continueReading )
         {
            ISASegment ss = ISAIO.readSegment(dis);
            continueReading = consumer.consumeSegment(ss, count, totalCount);
            // only segments accepted by the consumer are counted
            if ( continueReading )
               count++;
         }
         
         ent.consumeContent();
         // Number of segments accepted by the consumer. This is less than totalCount only if the
         // consumer stopped.
         return count;
      } catch (Exception e)
      {
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * Converts WGS84 latitude, longitude (decimal format) to ISAPoint object.
    * 
    * @param latitude WGS84 in decimal number format, e.g. "57.700000" or "-3.60000"
    * @param longitude WGS84 in decimal number format, e.g. "12.000000" or "-37.60000"
    * @return the ISAPoint object identifying the patch that covers the given coordinate.
    * @throws ISAClientException Wrapped exceptions from HTTP client,
    *       server error handling, etc. See the exception wrapped.
    */
   public ISAPoint convertCoordinates(double latitude, double longitude)
         throws ISAClientException
   {
      HashMap<String, String> para = new HashMap<String, String>();
      para.put("lat", Double.toString(latitude));
      para.put("lon", Double.toString(longitude));
      para.put("op", "coord");
      try
      {
         HttpResponse resp = postRequest(ISA_URI_PATH, para, false, true);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            resp.getEntity().consumeContent();
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode(),
                  resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         BufferedReader br = contentReader(ent);
         String ln = br.readLine();
         ISAPoint p;
         try
         {
            // The first line holds x and y separated by whitespace. They form the patch point used by
            // fetchSegments.
            String[] cols = ln.split("\\s+");
            p = new ISAPoint(Integer.parseInt(cols[0]), Integer.parseInt(cols[1]));
         } catch (RuntimeException re)
         {
            ent.consumeContent();
            throw re;
         }
         ent.consumeContent();
         return p;
      } catch (Exception e)
      {
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * Sends a correction report. segment is always sent, as -1 if unset. The other fields are sent
    * only when non-null. Returns true only when the first reply line starts with "OK".
    */
   public boolean reportCorrection(CorrectionReport correction) throws ISAClientException
   {
      HashMap<String, String> para = new HashMap<String, String>();
      para.put("segment", Integer.toString(correction.segmentId));
      if ( correction.message != null )
         para.put("message", correction.message);
      if ( correction.displayedSpeedLimit != null )
         para.put("displayedLimit", Integer.toString(correction.displayedSpeedLimit));
      if ( correction.correctSpeedLimit != null )
         para.put("correctLimit", Integer.toString(correction.correctSpeedLimit));
      if ( correction.latitude != null )
         para.put("lat", Double.toString(correction.latitude));
      if ( correction.longitude != null )
         para.put("lon", Double.toString(correction.longitude));
      if ( correction.accuracy != null )
         para.put("acc", Float.toString(correction.accuracy));
      if ( correction.bearing != null )
         para.put("bng", Float.toString(correction.bearing));
      if ( correction.streetName != null )
         para.put("streetName", correction.streetName);
      if ( correction.dataVersion != null )
         para.put("dataVersion", Integer.toString(correction.dataVersion));
      if ( correction.userName != null )
         para.put("userName", correction.userName);
      try
      {
         HttpResponse resp = postRequest(CORRECTION_URI_PATH, para, false, true);
         if ( resp.getStatusLine().getStatusCode() != 200 )
         {
            resp.getEntity().consumeContent();
            throw new ISAClientException("Server returned status "
                  + resp.getStatusLine().getStatusCode(),
                  resp.getStatusLine().getStatusCode());
         }

         HttpEntity ent = resp.getEntity();
         BufferedReader br = contentReader(ent);
         // An empty reply gives null here and ends in a wrapped exception.
         String ln = br.readLine();
         ent.consumeContent();
         if ( ln.startsWith("OK"))
            return true;
         // Any other reply line is printed and reported as false, not thrown.
         System.out.println("ISA Client correction report: " + ln);
         return false;
      } catch (Exception e)
      {
         if ( e instanceof ISAClientException )
            throw (ISAClientException) e;
         throw new ISAClientException(e);
      }
   }

   /**
    * json is false at every call site. With acceptgz, a compressed reply is undone in
    * inputStream().
    */
   private HttpResponse postRequest(String service, Map<String,String> parameters,
         boolean json, boolean acceptgz)
         throws ClientProtocolException, IOException
   {
      HashMap<String,String> headers = new HashMap<String,String>();
      if ( apiKey != null )
         headers.put("API-Key", apiKey);
      if ( json )
         headers.put("Accept", "application/json");
      if ( acceptgz )
         headers.put("Accept-Encoding", "gzip");

      return HttpTools.doPostRequest(httpClient, serviceUri + service, parameters, headers);
   }

   private BufferedReader contentReader(HttpEntity ent) throws IOException
   {
      // Decodes with the platform default charset.
      return new BufferedReader(new InputStreamReader(inputStream(ent)), 1024);
   }
   
   private InputStream inputStream(HttpEntity ent) throws IOException
   {
      InputStream is = ent.getContent();
      // Decompresses only when the reply declares gzip encoding, so an uncompressed reply to a
      // gzip request still reads correctly.
      if ( ent.getContentEncoding() != null &&
            ent.getContentEncoding().getValue().equalsIgnoreCase("gzip") )
         is = new GZIPInputStream(is);
      return is;
   }
   
   public boolean isUseStreetNames()
   {
      return useStreetNames;
   }

   public void setUseStreetNames(boolean useStreetNames)
   {
      this.useStreetNames = useStreetNames;
   }

   public void setToken(String token)
   {
      this.token = token;
   }

   public String getUserName()
   {
      return userName;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public String getCoreServiceUri()
   {
      return coreServiceUri;
   }

   public void setCoreServiceUri(String coreServiceUri)
   {
      this.coreServiceUri = coreServiceUri;
   }

   public String getApiKey()
   {
      return apiKey;
   }

   public void setApiKey(String apiKey)
   {
      this.apiKey = apiKey;
   }

   /** Simple listener interface used to get notifications during HTTP download. */
   public interface ProgressListener
   {
      /**
       * @param soFarLen Number of bytes read so far.
       * @param totalLen Total number of bytes to download, or negative if unknown.
       */
      void onProgress(long soFarLen, long totalLen);
   }

   public interface SegmentProducer
   {
      int getDataVersion();
      ISASegment produceSegment(int index);
   }

   /**
    * Receives segments from fetchSegments. index counts the segments accepted before this one.
    * Returning false stops the fetch and this segment is not counted.
    */
   public interface SegmentConsumer
   {
      void setDataVersion(int newVersion);
      boolean consumeSegment(ISASegment segment, int index, int totalCount);
   }
}
