/*
 * Turns strings into lowercase hex digests, SHA-1 or MD5 over UTF-8 bytes, through makeHexString;
 * null text yields null.
 */
package se.talromex.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

	public static String makeHexString(byte[] bytes)
	{
		char[] hex =
		{
			'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
		};

		char[] s = new char[bytes.length * 2];
		int index = 0;
		for(int i = 0; i < bytes.length; i++)
		{
			// The 0xFF mask turns the signed byte into 0..255 before splitting it into high and
			// low nibble, e.g. byte -1 gives 255, written ff; without it hex[-1] would throw.
			int b = bytes[i] & 0xFF;
			s[index++] = hex[b / 16];
			s[index++] = hex[b % 16];
		}
		return new String(s, 0, index);
	}

	public static String makeShaHexString(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		if (text == null) {
			return null;
		}
		
		MessageDigest sha;

		// "SHA" is the JCA alias for SHA-1, giving 40 hex characters.
		sha = MessageDigest.getInstance("SHA");

		sha.update(text.getBytes("UTF-8"));

		return Hash.makeHexString(sha.digest());
	}
	
	public static String makeMD5HexString(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		if (text == null) {
			return null;
		}
		
		MessageDigest md5;

		md5 = MessageDigest.getInstance("MD5");

		md5.update(text.getBytes("UTF-8"));

		return Hash.makeHexString(md5.digest());
	}

}
