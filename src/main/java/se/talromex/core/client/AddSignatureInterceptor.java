/*
 * Signs each outgoing request before it is sent: preExecute builds a string from the HTTP method,
 * the current time in milliseconds and the request path, and computeHash turns it into a Base64
 * HMAC-SHA1 digest keyed with the API secret. The signature and the same timestamp go into two
 * headers, so the server can rebuild the signed string.
 */
package se.talromex.core.client;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpUriRequest;

import se.talromex.restclient.ContentInterceptor;

/**
 * Interceptor that adds request signature and timestamp to headers, using
 * API secret. 
 * 
 */
public class AddSignatureInterceptor extends ContentInterceptor {

	private String secret;
	private String baseUri;

	public AddSignatureInterceptor(String secret, String baseUri) {
		this.secret = secret;
		this.baseUri = baseUri;
	}

	@Override
	public void preExecute(HttpUriRequest request) {
		// Skips the base URI plus one more character, then keeps from the next slash on. For base
		// "B" and URI "B/v1/core/job?x=1" this leaves "/core/job?x=1", query included. With no
		// further slash, indexOf gives -1 and substring throws.
		String path = request.getURI().toString().substring(baseUri.length()+1);
		path = path.substring(path.indexOf('/')); // keep from the first slash after the base URI
		long timestamp = System.currentTimeMillis();
		// The timestamp in this string must match the timestamp header, so both use the one value
		// read above.
		String key = request.getMethod()+"_"+timestamp+"_"+path;
		String signature = computeHash(key, secret);
		request.addHeader("API-Signature", signature);
		request.addHeader("API-Signature-Timestamp", Long.toString(timestamp));
	}
	
	/**
	 * Encodes key and secret as UTF-8 and Base64-encodes the raw MAC bytes. Any checked failure
	 * comes back as an IllegalStateException.
	 */
	protected static String computeHash(String stringKey, String stringSecret) {
		Mac mac = null;
		try {
			mac = Mac.getInstance("HmacSHA1");
			Key secretKey = new SecretKeySpec(stringSecret.getBytes("UTF-8"), "HmacSHA1");
			mac.init(secretKey);		    
			byte[] bytes = mac.doFinal(stringKey.getBytes("UTF-8"));
			byte[] encoded = Base64.encodeBase64(bytes);
			return new String(encoded, "UTF-8");		    
		}
		catch (Exception e) {
			// Any failure is reported to the caller.
			throw new IllegalStateException("Could not compute request signature", e);
		}
	}
}
