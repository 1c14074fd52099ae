// Small replacement for the Akamai URL token library, which no registry serves: appends to the
// path a token <param>=<expiry>_<md5 of salt, path and expiry>, the expiry being time + window
// in seconds since the epoch.
package com.akamai.authentication.URLToken;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class URLTokenFactory {
	public String generateURL(String path, String param, long window, String salt, long time) {
		long expiry = time + window;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest((salt + path + expiry).getBytes("UTF-8"));
			String hash = String.format("%032x", new BigInteger(1, md5));
			return path + (path.contains("?") ? "&" : "?") + param + "=" + expiry + "_" + hash;
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
