/*
 * Shows an image gallery block filled from a query's results, and at layout time picks either a
 * PhotoGallery that mixes in interstitial ads or a plain ImageGalleryView. getViewLayout must run
 * first: it stores the activity, registers this controller for callbacks, inflates the layout and
 * sets mHasAds. refreshView, the click listeners and the append callbacks all read mHasAds to pick
 * one of the two gallery views. refreshView takes the current results from the feed's QueryMgr,
 * builds or refreshes an ImageGalleryAdapter, adds a pagination view while more results exist, and
 * syncs the selection with the results' cursor index. Taps move that cursor, pass a "tap" event to
 * the block and toggle captions and an optional layer, while append callbacks update the adapter
 * on the UI thread.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ImageGalleryBlock;
import com.zallelix.goggbridge.models.blocks.RhythmAdBlock;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.views.ImageGalleryView;
import com.renvavik.android.widget.Gallery;
import com.renvavik.android.widget.PhotoGallery;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.AdUnit;
import com.rhythmnewmedia.sdk.display.AdView;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

public class ImageGalleryRhythmController extends AbstractGalleryController {
    private static final String CLASS_TAG = ImageGalleryRhythmController.class
            .getSimpleName();

    /**
     * Set only in getViewLayout, so getAdView, the listeners and the callbacks all need that call
     * to have happened first.
     */
    private AppViewControllerActivity mContext;
    private RelativeLayout mLayout;
    /**
     * True when the ad gallery was chosen; every later lookup uses it to pick rhythm_gallery_view
     * or image_gallery_view, so the two views are never used together.
     */
    private boolean mHasAds;
    /**
     * Assigned in refreshView and read by both click listeners and the append callback, so
     * refreshView must run before any of them.
     */
    private  QueryResults mQueryResults;

    public ImageGalleryRhythmController(Block block) {
        super(block);
    }

    @Override
    public ImageGalleryBlock getBlock() {
        return (ImageGalleryBlock) block;
    }
    
    @Override
    public Bitmap getCurrentImage() {
    	// Passes the whole root layout to the base helper, not just the selected image view.
    	return getBitmapFromLayout(mLayout);
    }

    @Override
    public Class getBlockClass() {
        return ImageGalleryBlock.class;
    }

    @Override
    public View getViewLayout(AppViewControllerActivity context) {
        mContext = context;
        mContext.addCallbackController(this);
        mLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.image_gallery_layout, null);
        setLayoutBackground(context, mLayout, block);
        
        // Ads need the block's interstitial flag plus either an ad-hoc build that requests test
        // ads or an ad app id. For example, a flag of true with a null app id in a release build
        // falls through to the plain gallery.
        boolean showAds = getBlock().showsInterstitialAds();
        boolean adInApp = getBlock().getRhythmAdAppId() != null;
        if (showAds && ((AppResource.getInstance().isAdHocBuild() && AppResource.getInstance().getApp().isRequestTestAds()) || adInApp)) {
            mHasAds = true;
            AdParameters.setAppId(getBlock().getRhythmAdAppId());
            PhotoGallery gallery = (PhotoGallery) mLayout.findViewById(R.id.rhythm_gallery_view);
            gallery.setOnItemClickListener(onItemClickededListenerRhythm);
            // The last argument negates the same 6.5 screen-size check that getAdView uses to
            // choose the ad unit, so both decisions come from one test.
            gallery.setRhythmAdView(getAdView(), getBlock().getAdFrequency(), !Util.checkScreenSize(mContext, 6.5));
            gallery.setVisibility(View.VISIBLE);
            
            gallery.setLayerId(getBlock().getLayerId());
        } else {
            final ImageGalleryView gallery = (ImageGalleryView) mLayout.findViewById(R.id.image_gallery_view);
            gallery.setOnItemClickListener(onItemClickededListener);
            gallery.setVisibility(View.VISIBLE);
        }
        return mLayout;
    }

    /**
     * Click handler for the ad gallery; it differs from the plain one in ignoring taps while an ad
     * shows and in shifting positions around the ad slot.
     */
    private com.renvavik.android.widget.AdapterView.OnItemClickListener onItemClickededListenerRhythm = new com.renvavik.android.widget.AdapterView.OnItemClickListener() {

        public void onItemClick(com.renvavik.android.widget.AdapterView<?> parent, View view, int position, long id) {
            PhotoGallery gallery = (PhotoGallery) mLayout.findViewById(R.id.rhythm_gallery_view);
            // While an ad is on screen a tap does nothing at all: no caption toggle, no cursor
            // move, no event and no layer change.
            if (gallery.adIsShowing()) {
                return;
            }
            if (mCaptionView != null && getBlock().hasCaptions() && getBlock().tapToHideShowCaption()) {
                if (mCaptionView.getVisibility() == View.INVISIBLE) {
                    mCaptionView.setVisibility(View.VISIBLE);
                    mShowCaption = true;
                } else {
                    mCaptionView.setVisibility(View.INVISIBLE);
                    mShowCaption = false;
                }
            }
            // Skip over the ad slot when the tap lands right after it
            int newPosition = position;
            // Traced: with the ad's last position at 3, a tap at 4 moves the cursor to 3, while a
            // tap at 5 keeps 5.
            if (gallery.getAdLastPosition() == position - 1) {
                newPosition = position - 1;
            }
            // The cursor moves before handleEvent, so the block handles the tap with the cursor on
            // the tapped item.
            mQueryResults.setCursorIndex(newPosition);
            block.handleEvent(mContext, "tap", view);

            String layoutId = getBlock().getLayerId();
            if (!TextUtils.isEmpty(layoutId)) {
                // mLayerShowing tracks whether this controller added the layer, so each tap flips
                // between addLayer and removeLayer for the same id.
                if (mLayerShowing) {
                    mContext.removeLayer(layoutId);
                } else {
                    mContext.addLayer(layoutId);
                }
                mLayerShowing = !mLayerShowing;
            }
        }
    };

    /**
     * Plain-gallery handler: it works like the ad one, but uses the tapped position as the cursor
     * index without adjustment.
     */
    private AdapterView.OnItemClickListener onItemClickededListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView v, View w, int position, long l) {
        	
            if (mCaptionView != null && getBlock().hasCaptions() && getBlock().tapToHideShowCaption()) {
                if (mCaptionView.getVisibility() == View.INVISIBLE) {
                    mCaptionView.setVisibility(View.VISIBLE);
                    mShowCaption = true;
                } else {
                    mCaptionView.setVisibility(View.INVISIBLE);
                    mShowCaption = false;
                }
            }
            mQueryResults.setCursorIndex(position);
            block.handleEvent(mContext, "tap", w);

            String layoutId = getBlock().getLayerId();
            if (!TextUtils.isEmpty(layoutId)) {
                if (mLayerShowing) {
                    mContext.removeLayer(layoutId);
                } else {
                    mContext.addLayer(layoutId);
                }
                mLayerShowing = !mLayerShowing;
            }
        }
    };




    @Override
    public void refreshView() {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getDataSourcePath());
        mQueryResults = queryMgr.getCurrentQueryResults();
        // With null or empty results, only the empty view shows and both galleries are hidden; the
        // method returns before touching any adapter.
        if (mQueryResults == null || mQueryResults.getCount() == 0) {
        	mLayout.findViewById(R.id.image_gallery_empty_view).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.rhythm_gallery_view).setVisibility(View.GONE);
            mLayout.findViewById(R.id.image_gallery_view).setVisibility(View.GONE);
        	return;
        }
        mLayout.findViewById(R.id.image_gallery_empty_view).setVisibility(View.GONE);
        PhotoGallery galleryRhythm = null;
        ImageGalleryView gallery = null;
        if (mHasAds) {
            galleryRhythm = (PhotoGallery) mLayout.findViewById(R.id.rhythm_gallery_view);
        } else {
            gallery = (ImageGalleryView) mLayout.findViewById(R.id.image_gallery_view);
        }
        // A null adapter means this is the first refresh, so a new adapter is built and attached;
        // later refreshes reload the existing one.
        SpinnerAdapter imageAdapter = galleryRhythm != null ? galleryRhythm.getAdapter() : gallery.getAdapter();

        if (imageAdapter == null) {
            imageAdapter = new ImageGalleryAdapter(mQueryResults);
            if (queryMgr != null && queryMgr.hasMoreResults()) {
                // The pagination view is inflated once and reused, so its click listener keeps the
                // queryMgr captured on that first refresh.
                if (mPaginationItemActivityIndicatorView == null) {
                    mPaginationItemActivityIndicatorView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.pagination_loading_imagegallery, null);
                    mPaginationItemActivityIndicatorView.setTag(queryMgr);
                    mPaginationItemActivityIndicatorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap on the pagination view starts a fetch whose outcome arrives in
                            // didFinishAppendWithResults or didFailAppendWithError; with nothing
                            // left to fetch it just removes itself from the adapter.
                            if (queryMgr.hasMoreResults()) {
                                setPaginationLoading();
                                queryMgr.fetchMoreResults();
                            } else {
                                PhotoGallery galleryRhythm = null;
                                ImageGalleryView gallery = null;
                                if (mHasAds) {
                                    galleryRhythm = (PhotoGallery) mLayout.findViewById(R.id.rhythm_gallery_view);
                                } else {
                                    gallery = (ImageGalleryView) mLayout.findViewById(R.id.image_gallery_view);
                                }
                                ImageGalleryAdapter imageAdapter = galleryRhythm != null ? (ImageGalleryAdapter) galleryRhythm.getAdapter() : (ImageGalleryAdapter) gallery.getAdapter();
                                imageAdapter.setPaginationLoadingView(null);
                            }
                        }
                    });
                }
                ((ImageGalleryAdapter) imageAdapter).setPaginationLoadingView(mPaginationItemActivityIndicatorView);
            } else {
                ((ImageGalleryAdapter) imageAdapter).setPaginationLoadingView(null);
            }
            if (galleryRhythm != null) {
                galleryRhythm.setAdapter(imageAdapter);
            } else {
                gallery.setAdapter(imageAdapter);
            }
        } else {
            // On later refreshes only the view's tag is updated to the current queryMgr; the
            // adapter keeps whatever pagination view it already had.
            if (queryMgr != null && queryMgr.hasMoreResults() && mPaginationItemActivityIndicatorView != null) {
                mPaginationItemActivityIndicatorView.setTag(queryMgr);
            }
            ((ImageGalleryAdapter) imageAdapter).refresh(mQueryResults);
            ((ImageGalleryAdapter) imageAdapter).notifyDataSetChanged();
        }
        int position = galleryRhythm != null ? galleryRhythm.getSelectedItemPosition() : gallery.getSelectedItemPosition();
        // Syncs the gallery selection to the cursor. An index past the end is reset first: with a
        // cursor of 12 and a count of 10, both become 0.
        if (position != mQueryResults.getCursorIndex()) {
            int count = galleryRhythm != null ? galleryRhythm.getCount() : gallery.getCount();
            if (mQueryResults.getCursorIndex() >= count) {
                mQueryResults.setCursorIndex(0);
            }
            // The ad gallery takes an extra true argument to setSelection; the plain gallery uses
            // the one-argument form.
            if (galleryRhythm != null)
                galleryRhythm.setSelection(mQueryResults.getCursorIndex(), true);
            else
                gallery.setSelection(mQueryResults.getCursorIndex());
        }
    }

    @Override
    public void didFinishAppendWithResults(QueryMgr queryMgr, final QueryResults addedQueryResults) {
        if (LogMgr.isLoggable(Log.DEBUG)) {
            LogMgr.debug(CLASS_TAG, "All Results Appended for block: " + block.getBlockID() + ":" + block.getName());
        }
        final QueryMgr queryMgrFinal = queryMgr;
        // The append may finish off the UI thread, so all view and adapter work is posted to it.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageGalleryView gallery = null;
                PhotoGallery galleryRhythm = null;
                boolean hasMoreResults = queryMgrFinal.hasMoreResults();
                if (mHasAds) {
                    galleryRhythm = (PhotoGallery) mLayout.findViewById(R.id.rhythm_gallery_view);
                    // When the feed is exhausted, the selection jumps to the last item the adapter
                    // currently reports, before the pagination view is removed and the data
                    // reloaded.
                    if (!hasMoreResults) {
                        galleryRhythm.setSelection(galleryRhythm.getAdapter().getCount() - 1);
                    }
                } else {
                    gallery = (ImageGalleryView) mLayout.findViewById(R.id.image_gallery_view);
                if (!hasMoreResults) {
                    gallery.setSelection(gallery.getAdapter().getCount() - 1);
                    }
                }
                final ImageGalleryAdapter imageGalleryAdapter = galleryRhythm != null ? (ImageGalleryAdapter) galleryRhythm.getAdapter() : (ImageGalleryAdapter) gallery.getAdapter();
                if (hasMoreResults) {
                    imageGalleryAdapter.setPaginationLoadingView(mPaginationItemActivityIndicatorView);
                } else {
                    imageGalleryAdapter.setPaginationLoadingView(null);
                }
                // addedQueryResults is not read; the adapter reloads from the stored
                // mQueryResults.
                imageGalleryAdapter.refresh(mQueryResults);
                imageGalleryAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void didFailAppendWithError(QueryMgr queryMgr, String errorMessage) {
        if (LogMgr.isLoggable(Log.DEBUG)) {
            LogMgr.debug(CLASS_TAG, "No results for Appending for block: " + block.getBlockID() + ":" + block.getName());
        }
        // On failure only the base class's post-pagination state is restored on the UI thread; the
        // adapter and selection stay as they were.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPostPaginationRetrieval();
            }
        });
    }

    @Override
    protected int getCaptionViewBackgroundRes() {
        return R.drawable.rounded_corner_rectangle;
    }

	/**
	 * Reports the block's interstitial flag alone, without the build and app-id conditions that
	 * decide mHasAds.
	 */
	@Override
	protected boolean hasAds() {
		return getBlock().showsInterstitialAds();
	}
	
	protected AdView getAdView() {
		// Large screens get the fullPageGlossy unit and the rest the interstitial unit. Because it
		// reads mContext, this runs only from getViewLayout or later.
		AdUnit adUnit = (Util.checkScreenSize(mContext,6.5)) ? AdUnit.fullPageGlossy : AdUnit.interstitial; 
        AdView view = new InterstitialAdView(mContext, adUnit);
        
        // MATCH_PARENT on both axes makes the ad fill a whole gallery slot like a photo.
        Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
        
        view.setLayoutParams(lp);
        view.setAdEventListener(new AdEventListener<InterstitialAdView>() {
        	 // When an ad is ready it is logged as served and the gallery is told it may show it.
        	 public void onAdReady(InterstitialAdView inter) {

                 TrackingMgr.getInstance().logAdRequestServed("rhythm", "interstitial", RhythmAdBlock.getAdReportingTargetting());
                 PhotoGallery gallery = (PhotoGallery) mLayout.findViewById(R.id.rhythm_gallery_view);
                 gallery.setAdReady();
             	// On small tablets, and only for ads whose targeting is not "photo", a null
             	// targeting counts as blank here. JavaScript is enabled on the ad's first child,
             	// cast to a WebView, and the page's viewport meta is rewritten to device width
             	// with zoom locked and the body at full width.
             	if (AppResource.getInstance().isSmallTablet() && !Util.blankIfNull(inter.getTargeting()).equalsIgnoreCase("photo"))
             	{
             		WebView webView = (WebView) inter.getChildAt(0);
         	        webView.getSettings().setJavaScriptEnabled(true);
         	        webView.loadUrl("javascript:(function() { var contentStr = 'target-densityDpi=device-dpi, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1, user-scalable=false';" +
         	          			"var viewport = document.querySelector(\"meta[name=viewport]\");" +
         	        			"viewport.setAttribute('content', contentStr);" +	
         	        			"document.body.style.width=\"100%\"})()");
         	    }
         	}
         	public void onAdReceived(InterstitialAdView inter) {
             }
        	 // A missing ad is logged for tracking and, at info level, to the log; the gallery is
        	 // not told.
        	 public void onNoAdReceived(InterstitialAdView inter,
                     NoAdReason reason) {
        		 TrackingMgr.getInstance().logAdRequestNoAd("rhythm", "interstitial", RhythmAdBlock.getAdReportingTargetting());
                 if (LogMgr.isLoggable(Log.INFO)) {
                     LogMgr.info(CLASS_TAG, "ad onNoAdAvailable");
                 }
        	 }
            
            public void onWillRequestAd(InterstitialAdView inter) {
            }
         });
        // Test mode follows the same ad-hoc and test-ads condition that can enable ads in
        // getViewLayout, and is set only after the listener is attached.
        if (AppResource.getInstance().isAdHocBuild() && AppResource.getInstance().getApp().isRequestTestAds()) {
        	AdParameters.setTestMode(true);
        }

        return view;
	}
	@Override
	protected String getBlockImage() {
		return getBlock().getImage();
	}

	@Override
	protected AppViewControllerActivity getContext() {
		return mContext;
	}

	/**
	 * This and the overrides below give the base class fixed settings: a named loading image, next
	 * and previous images on, auto-scale off, "scale" cropping and no gravity.
	 */
	@Override
	protected String getLoadingImage() {
		return "default_loading_image";
	}

	@Override
	protected boolean getNextPrevImages() {
		return true;
	}

	@Override
	protected DataSourcePath getDataSourcePath() {
		return getBlock().getFeed();
	}

	@Override
	protected boolean disableAutoScale() {
		return true;
	}

	@Override
	protected String getImageCrop() {
		return "scale";
	}
	
	@Override
	protected String getImageGravity() {
		return null;
	}
}
