/*
 * Static bitmap helpers with no shared state beyond the log tag. Loaders return null when the
 * image cannot be read. The drawing helpers each return a new ARGB_8888 bitmap and leave the input
 * bitmap in place. getAnimationDrawableFromPath first tries a resource and otherwise assembles
 * numbered frames loaded through AppImage.
 */
package com.zallelix.goggbridge.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.LogMgr;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: loading from assets and files, rounded corners, reflections, wallpaper format
 * and frame animations.
 */
public class BitmapUtil {
	private static final String CLASS_TAG = BitmapUtil.class.getSimpleName();

	/**
	 * Blank rows between the image and its reflection.
	 */
	private static final int REFLECTION_GAP = 4;
	/**
	 * Display time of each assembled animation frame, in milliseconds.
	 */
	private static final int FRAME_DURATION = 100;

	public static Bitmap getBitmapFromAsset(String path) {
		InputStream is = null;
		try {
			is = AppResource.getInstance().getAssets().open(path);
			// decodeStream returns null for data it cannot decode, so callers get null both for a
			// missing asset and for a bad image.
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		} finally {
			closeStream(is);
		}
	}

	/** @param path a file:// URL */
	public static Bitmap getBitmapFromFileSystem(String path) {
		return BitmapFactory.decodeFile(Uri.parse(path).getPath());
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), cornerPx, cornerPx, paint);
		// The rounded rectangle drawn first acts as a mask, and SRC_IN keeps the bitmap's pixels
		// only where that mask is opaque, which clips the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The image with a fading mirror of its lower half below it.
	 */
	public static Bitmap createReflectedImage(Bitmap original) {
		int width = original.getWidth();
		int height = original.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// For odd heights the last row is dropped. Example: height 101 takes rows 50 to 99, and
		// the result is 101 + 4 + 50 = 155 rows tall.
		Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, matrix, false);
		Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);
		reflection.recycle();
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, result.getHeight() + REFLECTION_GAP, 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		// DST_IN scales the pixels already drawn by the gradient's alpha, fading the reflection
		// from 0x70 at its top to fully transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, result.getHeight() + REFLECTION_GAP, paint);
		return result;
	}

	/**
	 * A new bitmap of the wallpaper's desired size holding the image scaled to fit, centred.
	 */
	public static Bitmap formatForWallpaper(Context context, Bitmap image) {
		WallpaperManager wm = WallpaperManager.getInstance(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A zero or negative desired size falls back to the display's pixel size.
		int width = wm.getDesiredMinimumWidth() > 0 ? wm.getDesiredMinimumWidth() : dm.widthPixels;
		int height = wm.getDesiredMinimumHeight() > 0 ? wm.getDesiredMinimumHeight() : dm.heightPixels;
		// The image keeps its aspect ratio and fits inside the target. Example: target 1080x1920
		// and image 500x500 give a scale of 2.16, a 1080x1080 image placed 420 pixels from the
		// top.
		float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
		int w = Math.round(image.getWidth() * scale);
		int h = Math.round(image.getHeight() * scale);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Black fills the bands left around the scaled image.
		canvas.drawColor(0xff000000);
		Rect dst = new Rect((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
		canvas.drawBitmap(image, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	public static AnimationDrawable getDefaultLoadingImage(Context context) {
		return (AnimationDrawable) context.getResources().getDrawable(R.drawable.loadingimage);
	}

	/**
	 * "name.animated": the animation drawable resource "name", else the frames name_00.png,
	 * name_01.png, ... found by AppImage.
	 */
	public static AnimationDrawable getAnimationDrawableFromPath(Context context, String path) {
		int resId = AppImage.getResourceId(path);
		// A result of -1 means no resource matched the path.
		if (resId != -1) {
			Drawable drawable = context.getResources().getDrawable(resId);
			if (drawable instanceof AnimationDrawable) {
				return (AnimationDrawable) drawable;
			}
		}
		// The path must contain ".animated"; otherwise lastIndexOf returns -1 and substring
		// throws.
		String base = path.substring(0, path.lastIndexOf(".animated"));
		AnimationDrawable animation = new AnimationDrawable();
		Bitmap frame;
		// Loading stops at the first missing index. For example, "spin.animated" with spin_00 to
		// spin_02 gives three frames even if spin_04 exists.
		for (int i = 0; (frame = AppImage.getImageWithPath(String.format("%s_%02d.png", base, i))) != null; i++) {
			animation.addFrame(new BitmapDrawable(context.getResources(), frame), FRAME_DURATION);
		}
		if (animation.getNumberOfFrames() == 0) {
			LogMgr.warn(CLASS_TAG, "No animation frames for " + path);
			return null;
		}
		animation.setOneShot(false);
		return animation;
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Close failures are logged and not thrown, so this helper can be used inside
				// finally blocks.
				LogMgr.warn(CLASS_TAG, e);
			}
		}
	}
}
