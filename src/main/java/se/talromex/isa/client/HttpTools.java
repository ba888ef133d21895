/*
 * Builds and sends one HTTP POST: each header entry is added to the request, and the parameter
 * map, when non-empty, becomes a UTF-8 form-encoded body; the client's response is returned
 * unread.
 */
package se.talromex.isa.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class HttpTools
{
   public static HttpResponse doPostRequest(HttpClient httpClient,
             String uri,
             Map<String,String> parameters,
             Map<String,String> headers)
             throws ClientProtocolException, IOException
   {
      HttpPost httppost = new HttpPost(uri);
      // Null headers are skipped; each map key adds one header.
      if ( headers != null )
         for ( String headerName : headers.keySet() )
            httppost.addHeader(headerName, headers.get(headerName));
      
      // With null or empty parameters no entity is set, so the POST goes out without a body.
      if ( parameters != null && !parameters.isEmpty() )
      {
         List<NameValuePair> pairs = new ArrayList<NameValuePair>(parameters.size());
         for ( String paramName : parameters.keySet() )
         {
            String value = parameters.get(paramName);
            pairs.add(new BasicNameValuePair(paramName, value));
         }
   
         StringEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
           // This entity has Content-Type "application/x-www-form-urlencoded"
   
         httppost.setEntity(entity);
         
      }

      // Exceptions from execute propagate unchanged; the caller reads and consumes the response
      // entity.
      return httpClient.execute(httppost);
   }
}
