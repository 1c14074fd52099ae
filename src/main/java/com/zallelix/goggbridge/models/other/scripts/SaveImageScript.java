/*
 * Saves the current image of a configured block to the device media store as a PNG. exec first
 * checks storage; with none it shows a non-cancelable alert and returns false. Otherwise it looks
 * up the block controller named by the expanded "block" attribute, takes its current bitmap and
 * hands it to saveImage. saveImage shows a progress dialog and writes on a background thread,
 * reporting the outcome as an "imageSaveSuccess" or "imageSaveFailure" app event. exec must store
 * mContext before saveImage runs, because the thread reads it after exec returns.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.BitmapUtil;
import com.zallelix.goggbridge.util.Util;

import java.io.OutputStream;

public class SaveImageScript extends Script {
	private static final String CLASS_TAG = SaveImageScript.class
			.getSimpleName();

	/**
	 * Dialog ids passed to showDialog; the background thread dismisses the progress dialog by
	 * passing the same id to removeDialog, so the two must match.
	 */
	private static final int DIALOG_NO_STORAGE = 100;
	private static final int DIALOG_PROGRESS = 101;

	/**
	 * Set at the start of each exec and read later by the background thread, after exec has
	 * already returned.
	 */
	private Activity mContext;
	private boolean mFormatForWallpaper;
	/**
	 * Reset to true on each exec and not changed by the background thread, so a true result from
	 * exec means the write was started, not that it finished.
	 */
	private boolean mIsSuccess;

	public String getType() {
		return Script.IMAGE_SAVE;
	}

	/**
	 * Returns false when there is no storage or no controller for the block; otherwise it returns
	 * without waiting for the write.
	 */
	public boolean exec(Activity context, View sender) {
		mContext = context;
		mIsSuccess = true;

		// if no SD Card, show alert
		if (!Util.hasStorage(true)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Cannot Save Image")
					.setMessage(
							"SD Card is required for images to be saved. Please make sure it's mounted and try again.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			showDialog(context, DIALOG_NO_STORAGE, alert);
			return false;

			// save image
		} else {

			// The cast requires the context to be an AppViewControllerActivity; any other Activity
			// throws ClassCastException here.
			AppViewControllerActivity vc = (AppViewControllerActivity) context;
			BlockViewController blockController = vc
					.getControllerForBlock(getBlockId());
			// An unknown block id is reported through the same failure event the background thread
			// uses.
			if (blockController == null) {
				AppResource.getInstance().handleAppEventUsingHandler(
						"imageSaveFailure");
				return false;
			}

			Bitmap image = blockController.getCurrentImage();
			saveImage(image);
		}

		return mIsSuccess;
	}

	/**
	 * The "block" attribute is passed through Template.expand, so it may hold placeholders
	 * resolved at run time.
	 */
	private String getBlockId() {
		return expandKey("block");
	}

	private void saveImage(final Bitmap image) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setCancelable(false);
		dialog.setMessage("Saving ...");
		showDialog(mContext, DIALOG_PROGRESS, dialog);

		// Compression and stream I/O run off the calling thread; the progress dialog set just
		// before stays up until one of the branches removes it.
		new Thread() {
			public void run() {
				try {

					// create content provider and return uri
					ContentValues values = new ContentValues(1);
					// Only the MIME type is set; insert returns the uri of the new media row, and
					// that uri is then opened for writing.
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
					Uri uri = mContext.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					// save image contents
					OutputStream outStream = mContext.getContentResolver()
							.openOutputStream(uri);
					Bitmap imageToSave = image;
					// When the wallpaper flag is set, the bitmap returned by
					// BitmapUtil.formatForWallpaper is written instead of the source image.
					if (mFormatForWallpaper) {
						imageToSave = BitmapUtil.formatForWallpaper(mContext,
								image);
					}
					imageToSave.compress(Bitmap.CompressFormat.PNG, 100,
							outStream);
					outStream.close();
					// Only the bitmap produced for the wallpaper is recycled here; the source
					// image is recycled in the finally block.
					if (mFormatForWallpaper) {
						imageToSave.recycle();
					}

					// dismiss dialog
					mContext.removeDialog(DIALOG_PROGRESS);
					// The success event is raised only while the activity is not finishing.
					if (!mContext.isFinishing()) {
						AppResource
								.getInstance()
								.handleAppEventUsingHandler(
										"imageSaveSuccess");
					}

				} catch (Exception e) {
					LogMgr.error(CLASS_TAG, "exception while writing image", e);

					// dismiss dialog
					mContext.removeDialog(DIALOG_PROGRESS);
					if (!mContext.isFinishing()) {
						AppResource.getInstance().handleAppEventUsingHandler(
								"imageSaveFailure");
					}
				} finally {
					// Runs on success and on failure, so the bitmap returned by getCurrentImage is
					// recycled once this script has run and cannot be drawn afterwards.
					image.recycle();
				}
			}
		}.start();

	}

}
