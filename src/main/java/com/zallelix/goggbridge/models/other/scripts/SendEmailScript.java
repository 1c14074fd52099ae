/*
 * Opens the system chooser for an email built from the script's to, subject, body and html
 * attributes. With html on, swapImgSrc first reduces each img tag to its src text before
 * Html.fromHtml renders the body. When storage is available and the named block has a controller,
 * its current image is written to a PNG temp file on a background thread and attached as a stream.
 * The share is logged as requested once the chooser starts.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class SendEmailScript extends Script {
	
	private static final String CLASS_TAG = SendEmailScript.class.getSimpleName();
	private static final String IMG_TAG = "<img";
	
	@Override
	public String getType() {
		return "email";
	}

	@Override
	public boolean exec(Activity context, View caller) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(getMimeType());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        String body = getBody();
        // Html formatting changes both the text extra, via swapImgSrc and Html.fromHtml, and the
        // MIME type from getMimeType.
        if (isHtmlFormatting()) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(swapImgSrc(body)));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        String[] toAddresses = getToAddresses();
		// Recipients are added only when the to attribute expands to a value.
		if( toAddresses != null && toAddresses.length > 0 ) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
		}
		
		//add image if there
		if(Util.hasStorage(true)) {
			//get image from assigned view
			final BlockViewController controller = ((AppViewControllerActivity)context).getControllerForBlock( this.getImageBlockId() );
			// No attachment is added when no controller matches the block id; a blank id is still
			// looked up.
			if( controller != null ) {
				// Builds a path such as temp dir + "/attachment-" + 57 + ".png", the number being
				// random from 0 to 98.
				final String path = AppResource.getTempDirSDCard() + "/" + getImageFileName() + new Random().nextInt(99) + ".png";
		        final File file = new File( path );
		        try {
		        	new File(AppResource.getTempDirSDCard()).mkdirs();
					// The file exists before the intent is sent, while the image is written into
					// it on the worker thread, so the chooser can start before writing ends.
					file.createNewFile();
					file.deleteOnExit();
					new Thread() {
						@Override
						public void run() {		
							final Bitmap image = controller.getCurrentImage();
							if (image != null) {
								try {
									BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ), 8096 );	
									image.compress(Bitmap.CompressFormat.PNG, 100, bos);
									bos.flush();
									bos.close();
								} catch (IOException e) {
									LogMgr.warn(CLASS_TAG, e);
								} finally {
									if (image != null) image.recycle();
								}
							}
						}
					}.start();
			        // The attachment URI is added in the same try as the file creation, so it is
			        // skipped if creating the file throws.
			        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path) );
		        } catch (IOException e) {
					LogMgr.warn(CLASS_TAG, e);
				}
			}

		}
		
		
		String title = "Select email application.";
		Intent chooser = Intent.createChooser( sendIntent, title);
		// Started for a result with request code 1234 through the chooser titled above.
		context.startActivityForResult( chooser, 1234 );
		TrackingMgr.getInstance().logShare("email", getReportingValue(), ReportingMgr.ReportingLogResult.Requested);
		return true;
	}

	private String[] getToAddresses() {
		String[] addresses = null;
		String to = expandKey("to");
		// Only one recipient is supported: the whole expanded to value becomes the single address.
		if( to != null ) {
			addresses = new String[1];
			addresses[0] = to;
		}
		return addresses;
	}

	private String getSubject() {
        return Util.blankIfNull(this.expandKey("subject"));
	}

	private String getBody() {
        return Util.blankIfNull(this.expandKey("body"));
	}
	
	private String getImageBlockId() {
	    return Util.blankIfNull(this.expandKey("block"));	    
	}

	private boolean isHtmlFormatting() {
		return Util.getBool(this.expandKey("html"));
	}
	
	private String getMimeType() {
		// Html bodies are sent as text/html; plain ones as message/rfc822.
		return isHtmlFormatting() ? "text/html" : "message/rfc822";
	}
	
	private String getImageFileName() {
		String filename = this.expandKey("filename");
		// A missing or empty filename falls back to "attachment"; a dash is always appended ahead
		// of the random number.
		if (filename == null || filename.length() ==0 ) filename = "attachment";
		filename += "-";
		return filename;
	}
	
	/**
	 * Splits on "<img" and rebuilds the text with each tag replaced by its src value, using the
	 * character after "src=" as the quote. Example: "a<img src='x.png'/>b" splits into "a" and "
	 * src='x.png'/>b"; the first piece is copied unchanged, the second yields x.png plus the text
	 * after '>', giving "ax.pngb". A later piece without "src=" is copied as is, without its
	 * "<img" prefix. Text with no img tag is returned unchanged.
	 */
	public static String swapImgSrc(String body) {

		String [] imgArr = body.split(IMG_TAG);
		if (imgArr.length > 1) {
			StringBuilder articleBuilder = new StringBuilder();
			boolean isFirst = true;
			for (int i=0; i < imgArr.length; i++) {
				String imgLine = imgArr[i];

				int imgSrcStart = imgLine.indexOf("src=");
				if (!isFirst && imgSrcStart !=-1) {

					String imgQuote = imgLine.substring(imgSrcStart+4, imgSrcStart + 5);
					String imgSrc = imgLine.substring(imgSrcStart + 5, imgLine.indexOf(imgQuote, imgSrcStart + 5));

					int imgTagEnd = imgLine.indexOf(">");

					articleBuilder.append(imgSrc);
					// now copy remainder of the string after >
					String postString = imgLine.substring(imgTagEnd+1);
					if (postString != null && postString.length() > 0) {
						articleBuilder.append(postString);
					}

				} else {
					articleBuilder.append(imgLine);
					isFirst = false;
				}
			}
			body = articleBuilder.toString();
		} 
		return body;
	}
}
