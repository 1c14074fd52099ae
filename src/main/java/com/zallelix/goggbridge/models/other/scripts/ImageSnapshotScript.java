/*
 * Captures the current bitmap of the block named by the block key and writes it as a PNG to one
 * temp path on a background thread. exec first checks storage through Util.hasStorage and shows a
 * no-storage alert when that fails. Otherwise it finds the block's controller through the hosting
 * AppViewControllerActivity, which the context must be. saveImage shows a non-cancellable progress
 * dialog and then starts a worker. The worker writes the file, removes the dialog, raises
 * imageSaveSuccess or imageSaveFailure, and on success stores the path in the dictionary. mContext
 * and mIsSuccess carry state from exec into saveImage and its worker.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Snapshot script that saves the current image of a block to a temporary file
 * and stores the file location in the dictionary.
 */
public class ImageSnapshotScript extends Script {

    private static final String CLASS_TAG = ImageSnapshotScript.class.getSimpleName();

    /** Dialog ids */
    private static final int DIALOG_NO_STORAGE = 100;
    private static final int DIALOG_PROGRESS = 101;
    /**
     * Every snapshot overwrites this same file, so a later save replaces the image behind any
     * location already stored in the dictionary.
     */
    protected static final String TMP_SNAPSHOT_PATH =
            AppResource.getTempDir() + "snapshot.png";

    /** The activity used by all dialogs */
    private Activity mContext;
    /** The result of taking the screenshot */
    private boolean mIsSuccess;

    public String getType() {
        return "image_snapshot";
    }

    public boolean exec(final Activity context, View view) {
        boolean result = false;
        mContext = context;
        // start with a true result
        mIsSuccess = true;
        if (Util.hasStorage(true)) {
            // Determine which view is to be captured
            AppViewControllerActivity activity = (AppViewControllerActivity)context;
            String blockId = getBlockId();
            BlockViewController controller = activity.getControllerForBlock(blockId);
            // With no controller for the block id there is nothing to capture, so only the failure
            // event is raised and exec returns false.
            if( controller == null ) {
                AppResource.getInstance().handleAppEventUsingHandler("imageSaveFailure");
            } else {
                Bitmap b = controller.getCurrentImage();
                saveImage(b);
                // saveImage only starts the worker, so this reads mIsSuccess as set at the top of
                // exec, not the outcome of the file write.
                result = mIsSuccess;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Cannot Save Image")
                    .setMessage("SD Card is required for images to be saved. Please make sure it's mounted and try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            showDialog(context, DIALOG_NO_STORAGE, builder.create());
        }
        return result;
    }

    private String getBlockId() {
        return expandKey("block");
    }

    private void saveImage( final Bitmap image) {
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(false);
        dialog.setMessage("Saving ...");
        showDialog(mContext, DIALOG_PROGRESS, dialog);

        Thread worker = new Thread() {
            public void run() {
                try {
                    File file = new File(ImageSnapshotScript.TMP_SNAPSHOT_PATH);
                    FileOutputStream out = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    mContext.removeDialog(DIALOG_PROGRESS);
                    // The app event is skipped while the activity is finishing, but on success the
                    // dictionary path is still stored.
                    if( !mContext.isFinishing() ) {
                        AppResource.getInstance().handleAppEventUsingHandler("imageSaveSuccess");
                    }
                    // Set the local file location to the dictionary.
                    DictMgr.getInstance().setDictValue(getImageLocationKey(),TMP_SNAPSHOT_PATH);

                } catch (Exception e) {
                    // Any exception while opening, compressing or writing lands here, and no
                    // dictionary value is set on this path.
                    LogMgr.error(CLASS_TAG, "exception while writing image", e);
                    mContext.removeDialog(DIALOG_PROGRESS);
                    if( !mContext.isFinishing() ) {
                        AppResource.getInstance().handleAppEventUsingHandler("imageSaveFailure");
                    }
                } finally {
                    // The bitmap is recycled on both paths, so it must not be used again once it
                    // has been passed to saveImage.
                    image.recycle();
                }
            }
        };
        worker.start();
    }

    protected String getImageLocationKey() {
        return Util.blankIfNull( expandKey("imageLocationKey"));
    }

}
