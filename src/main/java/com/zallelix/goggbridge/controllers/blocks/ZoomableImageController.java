/*
 * Shows a block's image in a zoomable view. getViewLayout builds one zoom state, gives it to both
 * the view and a touch listener, and resets it. refreshView then decodes the image and hands it to
 * the view. refreshView and onDestroy use the view and state that getViewLayout creates, so it
 * must run first.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.other.SimpleZoomListener;
import com.zallelix.goggbridge.controllers.other.ZoomState;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ZoomableImageBlock;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.views.ImageZoomView;

public class ZoomableImageController extends BlockViewController {

	private Context mContext;
	private ZoomState mZoomState;
	private ImageZoomView mZoomView;
	private SimpleZoomListener mZoomListener;
	private Bitmap mBitmap;

	private ZoomableImageBlock mBlock;

	public ZoomableImageController(Block block) {
		super(block);
		mBlock = (ZoomableImageBlock) block;
	}

	@Override
	public void refreshView() {
		// load the image - identified by its filename

		String path = mBlock.getImageSource();
		// Three sources are tried in order. First comes a bundled resource when the path maps to
		// an id other than -1, then a file at that path, and then, if decoding gave null, the
		// app's own image lookup.
		int path_ID = AppImage.getResourceId(path);

		if (path_ID != -1) {
			mBitmap = BitmapFactory.decodeResource(AppResource.getInstance()
					.getResources(), path_ID);

		} else {
			mBitmap = BitmapFactory.decodeFile(path);
		}
		if (mBitmap == null) {
			mBitmap = AppImage.getImageWithPath(path);
		}

		mZoomView.setImage(mBitmap);
	}

	@Override
	protected View getViewLayout(AppViewControllerActivity context) {
		context.addCallbackController(this);
		mContext = context;

		// The listener writes pan and zoom into this one state object and the view is given the
		// same object, so the view reads what the listener writes.
		mZoomState = new ZoomState();
		mZoomListener = new SimpleZoomListener();
		mZoomListener.setZoomState(mZoomState);

		mZoomView = new ImageZoomView(mContext);
		mZoomView.setZoomState(mZoomState);
		// A block maximum of 0 leaves the listener's default maximum in place.
		mZoomListener.setZoomMax(mBlock.getMaximumScale());
		mZoomView.setOnTouchListener(mZoomListener);

		resetZoomState();
		return mZoomView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mBitmap.recycle();
		mZoomView.setOnTouchListener(null);
		mZoomState.deleteObservers();
	}

	private void resetZoomState() {
		// Pan values are fractions of the view size, since the listener shifts them by finger
		// movement divided by width or height, so 0.5 is the midpoint. A zoom of 1 equals the
		// listener's minimum.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
}
