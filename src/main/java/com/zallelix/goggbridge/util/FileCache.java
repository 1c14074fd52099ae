package com.zallelix.goggbridge.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.views.ESImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images saved as PNG files in the app's cache folder, one file per source, so widget views
 * can show them by file path.
 */
public class FileCache {
	private static final String CLASS_TAG = FileCache.class.getSimpleName();

	private File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "widget");
		// The result is ignored; if the folder is missing, a save fails later with an IOException
		// and returns null.
		mCacheDir.mkdirs();
	}

	private File getFile(String source) {
		// Named by String.hashCode, so sources with the same hash share a file and the later save
		// overwrites it: "Aa" and "BB" both hash to 2112 and map to "840.png". A negative hash
		// gives eight hex digits, e.g. -1 gives "ffffffff.png".
		return new File(mCacheDir, Integer.toHexString(source.hashCode()) + ".png");
	}

	/** @return the cached file's path, null when the source is not cached */
	public String getFilePathFromCache(String source) {
		File file = getFile(source);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Loads the image (a URL is downloaded, anything else is an app image path) and saves it.
	 * @return the saved file's path, null on failure
	 */
	public String saveBitmap(String source) {
		// Anything with "://", file URLs included, goes down the URL path.
		Bitmap bitmap = source.contains("://") ? ESImageView.LoadUrlImageTask.getExternalBitmap(null, source)
				: AppImage.getImageWithPath(source);
		if (bitmap == null) {
			return null;
		}
		File file = getFile(source);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			LogMgr.warn(CLASS_TAG, e);
			// Remove a partial file so getFilePathFromCache does not report it.
			file.delete();
			return null;
		} finally {
			BitmapUtil.closeStream(out);
		}
	}

	public void clear() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
