/*
 * Loads images into ESImageView instances through the app-wide thumbnail cache and its
 * ThumbnailBus. A caller registers a receiver under a bus key with openCache, requests images with
 * setImage or setImageDownload, and later removes the receiver with closeCache. A request posts a
 * message that carries the view and the URL. The receiver looks up the bitmap by URL and posts the
 * view update to the UI thread through the given Activity. The view's level marks failure: 1 when
 * no bitmap could be shown, 2 when the request itself threw.
 */
package com.zallelix.goggbridge.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.views.ESImageView;
import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.lang.ref.SoftReference;

/*
 * The image cache works via the {@link ThumbnailBus}.
 * The image's level reflects its state: 1 when the image was not found, 2 when fetching failed.
 *  
 *  For the details of the download look at method setImageDownload();
 */
public class ImageCache {
	private static final String CLASS_TAG = ImageCache.class.getSimpleName();

	/**
	 * Returns the very receiver it registered; keep it, because closeCache needs that same object
	 * to unregister.
	 */
	public static AbstractBus.Receiver<ThumbnailMessage> openCache(
			final String busKey, final Activity context) {
		AbstractBus.Receiver<ThumbnailMessage> onCache = getCacheReceiver(context);

		((ThumbnailBus) AppResource.getInstance().getCache().getBus())
				.register(busKey, onCache);
		return onCache;
	}

	public static void closeCache(AbstractBus.Receiver<ThumbnailMessage> onCache) {
		((ThumbnailBus) AppResource.getInstance().getCache().getBus())
				.unregister(onCache);
	}

	public static boolean setImage(String busKey, final ESImageView image,
			String imageUrl, boolean updateImages) {
		boolean retValue = false;
		// Only URLs containing :// are handled. For a plain file name the method returns false and
		// leaves the view untouched, and a null URL throws NullPointerException here.
		if (imageUrl.contains("://")) {
			retValue = true;
			if(image != null) {
				image.setTag(imageUrl);
			}

			// The tag is set even when updateImages is false; only the download is skipped.
			if (updateImages) {
				setImageDownload(busKey, image, imageUrl);
			}
		}
		return retValue;
	}

	public static void setImageDownload(String busKey, final ESImageView image,
			String imageUrl) {
		ThumbnailMessage msg = ((ThumbnailBus) AppResource.getInstance()
				.getCache().getBus()).createMessage(busKey);
		msg.setImageView(image);
		msg.setUrl(imageUrl);
		// Any Throwable, errors included, is caught. The view gets level 2 and the failure is
		// logged at info level only.
		try {
			// Hands the message to the cache, which answers through the receiver
			AppResource.getInstance().getCache().notify(msg.getUrl(), msg);
		} catch (Throwable t) {
			if(image != null){
				image.setLevel(2);
			}
			if(LogMgr.isLoggable(Log.INFO)){
				LogMgr.info(CLASS_TAG, "Exception trying to fetch image"
						+ t.getMessage());
			}
		}
	}

	/**
	 * Objects whose toString() results are equal share a bus key.
	 */
	public static String getBusKey(Object obj) {
		return obj.toString();
	}

	public static boolean setImage(String busKey, final ESImageView image,
			String imageUrl) {
		return setImage(busKey, image, imageUrl, true);
	}

	public static AbstractBus.Receiver<ThumbnailMessage> getCacheReceiver(
			final Activity context) {
		return (new AbstractBus.Receiver<ThumbnailMessage>() {
			@Override
			public void onReceive(final ThumbnailMessage message) {
				final ESImageView image = message.getImageView();
				// make sure the image is still associated with this url
				if (image != null && image.getTag() != null
						&& image.getTag().equals(message.getUrl().hashCode())) {
					Bitmap bitmap = null;
					SoftReference<Bitmap> ref = (SoftReference<Bitmap>) AppResource
							.getInstance().getCache().get(message.getUrl());
					// The garbage collector may already have cleared the SoftReference, so a
					// cached entry can still yield no bitmap and lead to level 1.
					if (ref != null) {
						bitmap = ref.get();
					}

					if (bitmap == null) {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								image.setLevel(1);
							}
						});
					} else {
						try {
							// When the view puts its bitmaps on a recycle list, it gets an
							// immutable ARGB_8888 copy and the cached bitmap stays with the cache.
							// Making that copy can throw OutOfMemoryError, which is handled below.
							final Bitmap bm = image.isAddToRecycleList() ? bitmap
									.copy(Bitmap.Config.ARGB_8888, false)
									: bitmap; // copy when the view adds its bitmaps to the recycle list
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									image.setImage(
											message.getUrl(),
											bm,
											image.getImageCrop() != null ? image
													.getImageCrop()
													: Constants.XML_VALUE_SCALE,
											image.getImageGravity());
								}
							});
						} catch (OutOfMemoryError err) {
							LogMgr.error(CLASS_TAG, "Out of Memory! "
									+ message.getUrl());
							System.gc();
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									image.setLevel(1);
								}
							});
						}
					}
				}
			}//end onReceive
		});
	}//end getCacheReceiver
}
