/*
 * Uploads the current image of a named block to Facebook with the expanded caption. The image is
 * read on a new background thread, and the upload is then posted back to the UI thread, so exec
 * returns true before the upload has started.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.managers.FacebookMgr;

public class FacebookUploadScript extends Script
{
	@Override
	public String getType()
	{
		return "facebook_upload";
	}

	@Override
	public boolean exec(final Activity context, final View view)
    {
	    // Grab the image off the UI thread, then upload it from the UI thread
	    new Thread()
	    {
	    	public void run()
	    	{
		    	final Bitmap approvedImage = getImage(context);
		    	context.runOnUiThread(new Runnable()
		    	{
		    		public void run()
		    		{
		    			uploadPhoto(context, approvedImage);
		    		}
				});
	    	}
	    }.start();
	    return true;
    }

	private void uploadPhoto(Activity context, Bitmap bitmap)
	{
		FacebookMgr fbm = FacebookMgr.getInstance(context);
		if (fbm != null)
			fbm.uploadImage(context, bitmap, getSelectedPhotoKey(), getReportingValue());
	}

	private String getSelectedPhotoKey()
	{
		return expandKey("caption");
	}

	private String getImageBlockId()
	{
		return expandKey("block");
	}

	private Bitmap getImage(Activity context)
	{
		// The context must be an AppViewControllerActivity, or the cast throws. A block with no
		// controller yields a null image, which is still passed on to the upload.
		final BlockViewController controller = ((AppViewControllerActivity)context).getControllerForBlock(getImageBlockId());
		return controller != null ? controller.getCurrentImage() : null;
	}
 }
