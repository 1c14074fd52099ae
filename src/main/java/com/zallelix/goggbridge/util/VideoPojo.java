package com.zallelix.goggbridge.util;

/**
 * A media URL after its redirects are followed, with the content type the server gave.
 */
public class VideoPojo {

	private String mUrl;
	private String mMimeType;

	/**
	 * Both values are stored exactly as given; nothing here checks them.
	 */
	public VideoPojo(String url, String mimeType) {
		mUrl = url;
		mMimeType = mimeType;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMimeType() {
		return mMimeType;
	}
}
