/*
 * Base for list adapters whose rows show remote images through a shared soft-reference bitmap
 * cache and a thumbnail bus. setImage tags a view with its URL and calls setImageDownload, which
 * shows a cached bitmap at once or sends a fetch message keyed by this adapter's bus key. When the
 * fetch completes, the bus calls onCache, which shows the bitmap only if the view's tag still
 * matches that URL. All view updates go through runOnUiThread; close must be called to unregister
 * the receiver.
 */
package com.zallelix.goggbridge.views;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.BitmapUtil;
import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.lang.ref.SoftReference;

public abstract class ImageCacheBaseAdapter extends BaseAdapter{
    private static final String CLASS_TAG = ImageCacheBaseAdapter.class.getSimpleName();
    protected abstract AppViewControllerActivity getActivityContext();
    /**
     * Bus receiver for finished fetches; it can run off the UI thread, so every view change below
     * goes through runOnUiThread.
     */
    protected AbstractBus.Receiver<ThumbnailMessage> onCache = new AbstractBus.Receiver<ThumbnailMessage>() {
        @Override
        public void onReceive(ThumbnailMessage message) {
            final ESImageView image = message.getImageView();

            if (image != null) {
                // The tag is compared with an Integer hash code: ESImageView.setTag(String), which
                // setImage below calls, keeps the URL's hash, and its getTag returns it.
                if (image.getTag()!=null && image.getTag().equals(message.getUrl().hashCode())) {
                    
                    Bitmap bitmap = null;
                    // The cache holds soft references, so a bitmap may already be gone even after
                    // its fetch finished.
                    SoftReference<Bitmap> bitmapSoftRef = (SoftReference<Bitmap>) AppResource.getInstance().getCache().get(message.getUrl());
                    if(bitmapSoftRef!=null){
                        bitmap = bitmapSoftRef.get();
                    }
                    
                    // A missing or cleared bitmap leaves the placeholder showing instead of an
                    // image.
                    if (bitmap == null) {
                        getActivityContext().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                
                                image.setLevel(1); // show placeholder
                            }
                        });
                    }
                    else {
                        setImageToView(image, message.getUrl(), bitmap, message.getCrop(), message.getGravity());
                    }
                }
            }
            // Clears the view from the message after handling, whether or not an image was set.
            message.setImageView(null);
        }

    };
    
    /**
     * Registers under getBusKey(), called during construction, so an override must not depend on
     * subclass fields set later.
     */
    public ImageCacheBaseAdapter() {
        super();
        ThumbnailBus bus = (ThumbnailBus) AppResource.getInstance().getCache().getBus();
        bus.register(getBusKey(), onCache);
    }
    /**
     * Unregisters the cache receiver from the thumbnail bus.
     */
    public void close(){
        // Until this runs, the bus keeps the receiver registered.
        ThumbnailBus bus = (ThumbnailBus) AppResource.getInstance().getCache().getBus();
        bus.unregister(onCache);
    }
    // ----------------------------------------------------------------------------
   
    protected boolean setImage(ESImageView imageView, String url, boolean update, String imageFit, String gravity) {
        // Only strings containing "://" count as remote URLs; anything else returns false and
        // leaves the view untouched.
        if (url.contains("://")) {
            if( imageView!=null)
                imageView.setTag(url);
            // With update false the view is only tagged and nothing is fetched.
            if (update) {
                setImageDownload(imageView,url,imageFit, gravity);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Sets the image from the cache, or requests its download through the thumbnail bus.
     * 
     * @param view Image view object
     * @param url The resource URL of image
     * @param imageFit the crop mode of the image
     * @param imgPos the gravity of the image
     */
    public void setImageDownload(ESImageView view, String url, String imageFit, String imgPos) { //gravity
        // Empty or null URL: shows the placeholder (level 1) and starts no fetch.
        if (TextUtils.isEmpty(url)) {
            if (view != null)
                view.setLevel(1);//show placeholder
        }
        else {
            Bitmap bitmap = null;
            SoftReference<Bitmap> bitmapSoftRef = (SoftReference<Bitmap>) AppResource.getInstance().getCache().get(url);
            if(bitmapSoftRef!=null){
            	bitmap = bitmapSoftRef.get();
            }
            
            if (bitmap != null) {
                setImageToView(view, url, bitmap, imageFit, imgPos); //gravity
            }
            else {
                ThumbnailBus bus = (ThumbnailBus) AppResource.getInstance().getCache().getBus();
                // The message carries this adapter's bus key so the result comes back to this
                // receiver.
                ThumbnailMessage message = bus.createMessage(getBusKey());
                message.setImageView(view);
                message.setUrl(url);
                message.setCrop(imageFit);
                message.setGravity(imgPos);
                try {
                    // Any throwable from the fetch request leaves the placeholder showing.
                    AppResource.getInstance().getCache().notify(message.getUrl(), message);
                }
                catch (Throwable t) {
                    if (view != null)
                        view.setLevel(1);//show placeholder
                    if (LogMgr.isLoggable(Log.INFO))
                        LogMgr.info(CLASS_TAG, "Exception trying to fetch image" + t.getMessage());
                }
            }
        }
    }
    /**
     * Same as setImage with update true: tags the view and starts the load.
     */
    protected boolean setImage(ESImageView imageView, String url, String imageFit, String imgPos) { //gravity
        return setImage(imageView,url,true,imageFit, imgPos); //gravity
    }
    
    // ----------------------------------------------------------------------------

    
    protected String getBusKey() {
        // By default, the object's own string form is the key of its bus registration.
        return toString();
    }
    
    /*
     * to update the contents in the view
     */
    protected void setImageToView(final ESImageView view, final String url, Bitmap bitmap, String imageFillType, String imgPos) { //gravity
        // A null view is ignored.
        if (view == null)
            return;
        try {
            if (view.getRoundCornerPx() > 0) {
                //rounded static corners
                bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, view.getRoundCornerPx());
            }
            
            // 4444 uses less memory; a view with reflection gets the fuller 8888 config.
            Bitmap.Config configParam = Bitmap.Config.ARGB_4444;
            if(view.isReflectionEnabled()){
                    configParam = Bitmap.Config.ARGB_8888;
            }
            
            // Views on the recycle list get their own copy; others get the cached bitmap itself.
            final Bitmap bitmapResult =  view.isAddToRecycleList()? bitmap.copy(configParam, false):bitmap;
            getActivityContext().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    
                    view.setImage(url, bitmapResult, imageFillType, imgPos); //gravity
                    
                }
            });
            
        } catch(OutOfMemoryError e){
            // On running out of memory, logs the URL, asks for a garbage collection and shows the
            // placeholder instead.
            LogMgr.error(CLASS_TAG,"Out of Memory! "+url);
            System.gc();
            getActivityContext().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    
                    view.setLevel(1);
                }
            });
        }

    }
}
