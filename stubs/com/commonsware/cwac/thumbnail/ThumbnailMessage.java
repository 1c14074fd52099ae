// Small replacement for the CWAC thumbnail library, which no registry serves: a request for the
// image at a URL, naming the view that shows it and how, sent back on the bus once it is cached.
package com.commonsware.cwac.thumbnail;

import com.zallelix.goggbridge.views.ESImageView;

public class ThumbnailMessage {
	private final String mKey;
	private ESImageView mImageView;
	private String mUrl;
	private String mCrop;
	private String mGravity;

	public ThumbnailMessage(String key) {
		mKey = key;
	}

	public String getKey() {
		return mKey;
	}

	public ESImageView getImageView() {
		return mImageView;
	}

	public void setImageView(ESImageView imageView) {
		mImageView = imageView;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getCrop() {
		return mCrop;
	}

	public void setCrop(String crop) {
		mCrop = crop;
	}

	public String getGravity() {
		return mGravity;
	}

	public void setGravity(String gravity) {
		mGravity = gravity;
	}
}
