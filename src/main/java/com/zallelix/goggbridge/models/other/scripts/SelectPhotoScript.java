/*
 * Lets the user pick a photo from the camera or the gallery, then stores a reference to it in the
 * shared dictionary under the key named by the selectedPhotoKey attribute. exec either shows a
 * camera/gallery/cancel dialog or goes straight to the gallery, and startIntent launches the
 * chosen activity with this script registered as the result handler. saveImage then either keeps
 * the picked URI as is or, when a maximum dimension applies, decodes a downsampled bitmap on a
 * worker thread and writes it as a PNG temp file. Each path ends by firing "selectPhotoDone" or
 * "selectPhotoCancel" on the activity.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class SelectPhotoScript extends Script {

	private static final String TAG = SelectPhotoScript.class.getSimpleName();
	
	/**
	 * Feature name that exec passes to hasSystemFeature to decide whether the camera option is
	 * offered.
	 */
	private static String FEATURE_CAMERA;
	static {
		try {
			FEATURE_CAMERA = "android.hardware.camera";
		} catch (Exception e) {
			FEATURE_CAMERA = "android.hardware.camera";
		}
	}
	
	/**
	 * Dialog ids used with the activity's dialog calls; the progress id is removed on the UI
	 * thread on both the success and the failure path of saveImage.
	 */
	private final static int DIALOG_PROGRESS = 819023;
	private final static int DIALOG_CHOICE = 89234;

	/**
	 * Prefix for the stored gallery copy; saveImage appends a random number from 0 to 98 and
	 * ".png".
	 */
	private final static String mTmpImgPath = AppResource.getTempPathForFile("photoFromGallery");
	/**
	 * Fixed file the camera app is told to write to via EXTRA_OUTPUT; saveImage reads it back and
	 * deletes it after decoding.
	 */
	private final static String mTmpImgPathCamera = AppResource.getTempDirSDCard() + "/" + "photoFromCamera" + ".png";

    /**
     * Set on every exec and used afterwards by startIntent, saveImage and the dialog code, so exec
     * must run before them.
     */
    private AppViewControllerActivity mContext;
	/**
	 * While false, showChoiceDialog builds a new dialog; otherwise it reshows the existing one by
	 * its id.
	 */
	private boolean mDialogCreated;
	
	@Override
	public String getType() {
		return "photo_select";
	}

	@Override
	public boolean exec(Activity context, View caller) {
		mContext = (AppViewControllerActivity)context;
		// Below SDK 7 the dialog is always offered; from 7 on it is offered only when the device
		// reports a camera, otherwise the gallery is opened directly.
		if ((Build.VERSION.SDK_INT < 7) || context.getPackageManager().hasSystemFeature(FEATURE_CAMERA)) {
			showChoiceDialog();
		} else {
			startIntent(1236);
		}
        return true;
    } 

	// 1237 requests a camera capture, anything else picks from the gallery
	private void startIntent(int intentType) {
		Intent intent;
    	if (intentType == 1237) { 
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTmpImgPathCamera)));   
    	} else {
    		intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
		} 
        // The intent type doubles as the request code, which is how saveImage later tells a camera
        // result (1237) from a gallery one.
        mContext.startActivityForResult(intent, intentType); 
        // Hands this script to the activity as the handler for the result of the activity just
        // started.
        mContext.setResultsHandleScript(this); 		
	}
	
	/**
	 * resultCode is compared with 1237, so callers pass the request code here rather than the
	 * activity result status; data is only read on the gallery path.
	 */
	public void saveImage(final Intent data, final int resultCode) {
		
		final String photoKey = getSelectedPhotoKey();
		final int maxDimension = getMaxDimension();

		// getMaxDimension falls back to the screen size when the attribute is 0, so the direct-URI
		// branch runs only when that value is not positive either.
		if ( maxDimension > 0 ) {
			
			String msg;
			if (1237 == resultCode) msg = "Saving image...";
			else msg = "Retrieving image...";
			
	    	ProgressDialog dialog = new ProgressDialog(mContext);
	        dialog.setCancelable(false);
	        dialog.setMessage( msg );
			showDialog(mContext, DIALOG_PROGRESS, dialog);

	        // perform operation on separate thread
	        new Thread(new Runnable() {
				public void run() {
			    	try {
			    		ContentResolver resolver = mContext.getContentResolver();
			    		BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						options.inTempStorage = new byte[4096];
						// First pass reads only the image size, without allocating pixels, so the
						// sample size can be chosen before the real decode.
						options.inJustDecodeBounds = true;
						int scale;
						
						InputStream is;
						File photoToShare = null;
						Uri photoUri = null;

						if (1237 == resultCode) {
								photoToShare = new File(mTmpImgPathCamera);
								is = new FileInputStream(photoToShare);

						} else {
							photoUri = data.getData();
							is = resolver.openInputStream(photoUri);
						}
				    	
				    	BitmapFactory.decodeStream(is, null, options);
				    	is.close();
						
				    	// Integer division per side, keeping the larger ratio: a 3000x2000 image
				    	// with maxDimension 800 gives max(3, 2) = 3; a 1000x700 image gives 1, so
				    	// no subsampling.
				    	scale = Math.max( options.outWidth / maxDimension, options.outHeight / maxDimension);
				    	if (scale > 1) options.inSampleSize = scale;
				    	options.inJustDecodeBounds = false;
				    	
				    	// The stream is reopened because the bounds pass has already consumed and
				    	// closed the first one.
				    	if (1237 == resultCode) {
				    		is = new FileInputStream(photoToShare);
							
						} else {
							is = resolver.openInputStream(photoUri);
							
						}
				    	Bitmap photo = BitmapFactory.decodeStream(is, null, options);
				    	is.close();
				    	// Turning a failed decode into an IOException sends it down the catch
				    	// path, which dismisses the progress dialog and fires the cancel event.
				    	if (photo == null) throw new IOException("Image could not be decoded");
						if (photoToShare != null) photoToShare.delete();			

						// Yields the temp prefix plus a number from 0 to 98 plus ".png", e.g.
						// prefix + "42" + ".png".
						File file = new File(String.format("%s%d%s", 
								mTmpImgPath, 
								new Random().nextInt(99),
								".png"));
						
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file) );
						photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
						
						bos.close();
						photo.recycle();
						// The dictionary is updated before the done event is posted, so the event
						// handler can read the new URI.
						DictMgr.getInstance().setDictValue(photoKey, Uri.fromFile(file).toString());
			        	mContext.runOnUiThread( new Runnable() {
							public void run() {
								mContext.removeDialog(DIALOG_PROGRESS);
								mContext.handleESViewEvent("selectPhotoDone");
							}
						});
						
					} catch (IOException e) {
						LogMgr.warn(TAG, e);
		        		mContext.runOnUiThread( new Runnable() {
							public void run() {
								mContext.removeDialog(DIALOG_PROGRESS);
								mContext.handleESViewEvent("selectPhotoCancel");
							}
						});
					} 
				}				
			}).start(); 	        
		} else {
			// Without resizing, the gallery URI from the result intent is stored directly and the
			// event fires synchronously.
			Uri photo = data.getData();
			DictMgr.getInstance().setDictValue(photoKey, photo.toString());
			mContext.handleESViewEvent("selectPhotoDone");
		}
	}
	
	private void showChoiceDialog() {
		if( !mDialogCreated ) {
			final Dialog dialog = new Dialog(mContext);
			// Dialog width matches the block controller's maximum button width; height wraps the
			// content.
			dialog.getWindow().setLayout(BlockViewController.getMaxButtonWidth(), LayoutParams.WRAP_CONTENT);  
			dialog.setTitle(R.string.selectPhotoSource);
			dialog.setContentView(R.layout.select_photo_dialog);
			
			dialog.findViewById(R.id.ButtonCamera).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each button launches its intent before cancelling the dialog; the cancel
					// button only closes it.
					startIntent(1237);
					dialog.cancel();
				}
			});
			dialog.findViewById(R.id.ButtonPhotoGallery).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startIntent(1236);
					dialog.cancel();
				}
			});
			dialog.findViewById(R.id.ButtonCancel).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			showDialog(mContext, DIALOG_CHOICE, dialog);
		}else {
			mContext.showDialog(DIALOG_CHOICE);
		}
	}
	
    private String getSelectedPhotoKey() {
        return this.expandKey("selectedPhotoKey");
    }
    
    private int getMaxDimension() {
        // An invalid or zero maxDimension attribute falls back to the larger screen side, e.g. a
        // 720x1280 screen gives 1280.
        int maxSize = Util.zeroIfNotValid(this.expandKey("maxDimension"));
        if (maxSize == 0) {
        		maxSize = Math.max(AppResource.getInstance().getHeight(), AppResource.getInstance().getWidth()); 
        }
        return maxSize;
    }
         
}
