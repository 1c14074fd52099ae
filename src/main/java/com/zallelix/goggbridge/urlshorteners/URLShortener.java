package com.zallelix.goggbridge.urlshorteners;

import android.text.TextUtils;

/**
 * Shortens the URL of a post with the service the script's "shortener" type names. The code names
 * no shortener service address, so no service can be reached: start reports the failure and the
 * caller keeps the original URL.
 */
public class URLShortener {
	private final String mType;
	/**
	 * Null until setUrl is called; the failure message then shows null.
	 */
	private String mUrl;

	private URLShortener(String type) {
		mType = type;
	}

	/**
	 * An empty type means no shortening, so null is returned.
	 */
	public static URLShortener getUrlShortenerWithType(String type) {
		return TextUtils.isEmpty(type) ? null : new URLShortener(type);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void start(URLShortenerDelegate delegate) {
		// Always fails, and synchronously, before start returns; finishWithResult is never called
		// here.
		delegate.failedWithError(String.format("no service for url shortener %s, url %s kept", mType, mUrl));
	}
}
