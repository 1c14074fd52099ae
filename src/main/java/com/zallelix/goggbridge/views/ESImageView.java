package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.BitmapUtil;
import com.zallelix.goggbridge.util.ESLinkedList;
import com.zallelix.goggbridge.util.ImageCache;
import com.zallelix.goggbridge.util.KeyValueCache;
import com.zallelix.goggbridge.util.ScalingBackgroundBitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ESImageView extends ImageView {
    
    /**
     * Levels for setLevel; any value other than these four is handled as the placeholder level.
     */
    public static final int LEVEL_ANIMATION_HOLDER = 0;
    public static final int LEVEL_PLACE_HOLDER = 1;
    public static final int LEVEL_TRANSPARENT = 2;
    public static final int LEVEL_IMAGE = 3;

    private static final String CLASS_TAG = ESImageView.class.getSimpleName();

    /**
     * One transparent drawable shared by every instance for LEVEL_TRANSPARENT.
     */
    private static final ColorDrawable mTransparent = new ColorDrawable(0);

    private static final int MAX_CACHED_IMAGES = 30;
    /**
     * Static, so every ESImageView shares it, and clearCache empties it for all of them. Soft
     * references let the garbage collector reclaim bitmaps under memory pressure, so a cache hit
     * can still yield null and each reader checks r.get() before use.
     */
    private static final KeyValueCache<String, SoftReference<Bitmap>> URL_IMAGE_CACHE = new KeyValueCache<String, SoftReference<Bitmap>>(
            MAX_CACHED_IMAGES);
    /**
     * Sentinel path that selects the default loading animation from BitmapUtil rather than a file.
     */
    public static final String USE_DEFAULT_LOADING_IMAGE = "default_loading_image";
    /**
     * Zero means no custom size; AppImage gets a sized load only when both width and height are
     * nonzero.
     */
    private int mCustomWidth = 0;
    private int mCustomHeight = 0;
    /**
     * Hash of the path whose bitmap setImage last applied, unlike mHashCode, which holds the most
     * recently requested path.
     */
    private int mCurrentHashCode;

    /** Defines if the image has been set. */
    private boolean mIsImageSet = false;

    /** Defines whether the image should be scaled down. */
    private boolean mAutoScaleDown = true;

    /**
     * Hash of the requested path, or -1 after initialize or recycle; getTag returns it and each
     * async result is compared against it.
     */
    private int mHashCode;
    /**
     * True while the animation background should be restarted; draw posts a restart while it is
     * set, and the restart clears it.
     */
    protected boolean mIsAnimation;

    private AnimationDrawable mAnimation;
    private Drawable mPlaceHolderImage;
    private int mRoundCornerPx;
    /**
     * Drawable that owns the bitmap currently shown; when the view has the recycle-list flag, its
     * bitmap is recycled on replacement or on a switch to another level.
     */
    private ScalingBackgroundBitmapDrawable mScalingBitmapDrawable;

    private AppViewControllerActivity mContext;
    private String mImageGravity;
    private String mImageCrop;
    /**
     * Besides registration, this flag decides whether bitmaps are copied before display and
     * recycled when replaced; false suits bitmaps shared between views.
     */
    private boolean mAddToRecycleList = true;
    private boolean mIsReflectionEnabled;
    private int mPosition;
    /**
     * Set only by setImagePath for remote images with an edge gravity; once set, nothing here
     * clears it, and the custom size getters then return 0.
     */
    private boolean mHasGravity;
    
    /**
     * Constructor to handle when we are dynamically creating an ESImageView
     * 
     * @param context
     */
    public ESImageView(final Context context) {
        // The context must be an AppViewControllerActivity, or the cast throws ClassCastException;
        // views made this way always join the recycle list.
        this((AppViewControllerActivity) context, true);
    }

    /**
     * Constructor that should be used when creating an ESImageView from XML
     * attributes.
     * 
     * @param context
     * @param attrs
     */
    public ESImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The flag is read with a null namespace and defaults to true when the attribute is
        // absent.
        initialize((AppViewControllerActivity) context,
                attrs.getAttributeBooleanValue(null, "add_to_recycle_list", true));
    }

    /**
     * Resets the tag to -1 and the animation flag, and registers with the activity when asked;
     * mContext must be set here before any later loading call uses it.
     */
    public void initialize(final AppViewControllerActivity activityContext, boolean addToRecycleList) {
        mContext = activityContext;
        mHashCode = -1;
        mIsAnimation = false;
        mAddToRecycleList = addToRecycleList;
        if (mAddToRecycleList) {
            mContext.addESImageViewToRecycleList(this);
        }
    }

    /**
     * Constructor that should be used to create a dynamic ESImageView
     * 
     * @param activityContext
     * @param loadingImagePath
     * @param crop
     * @param gravity
     */
    public ESImageView(final AppViewControllerActivity activityContext, String loadingImagePath,
            final String crop, final String gravity) {
        this(activityContext, loadingImagePath, crop, gravity, true);
    }
    
    public ESImageView(final AppViewControllerActivity activityContext, String loadingImagePath,
            final String crop, final String gravity, boolean addToRecycleList) {
        // Chains to the two-argument constructor first so mContext exists before
        // setLoadingImagePath reaches BitmapUtil or the activity.
        this(activityContext, addToRecycleList);
        setLoadingImagePath(loadingImagePath, crop, gravity);
    }
    
    public ESImageView(final AppViewControllerActivity activityContext, boolean addToRecycleList) {
        super(activityContext);
        initialize(activityContext, addToRecycleList);
    }

    /**
     * Overloads View.setTag(Object) for strings and stores only the hash; null or empty paths
     * leave the previous hash in place, so a stale tag survives such a call.
     */
    public void setTag(final String absPath) {
        if (absPath != null && absPath.length() > 0) {
            mHashCode = absPath.hashCode();
        }
    }

    @Override
    public Object getTag() {
        // Returns a boxed Integer, never null; callers compare it with equals against an int hash,
        // which autoboxes, so a path "a.png" matches only while the tag holds "a.png".hashCode().
        return mHashCode;
    }

    /**
     * Because getTag is overridden, this is the way to read a tag set through View.setTag(Object).
     */
    public Object getTagIfNotString() {
        return super.getTag();
    }

    public void clearCache() {
        // Empties the shared static cache, affecting every instance, not only this view.
        URL_IMAGE_CACHE.clear();
    }

    public boolean isImageSet() {
        return mIsImageSet;
    }

    public boolean isReflectionEnabled() {
        return mIsReflectionEnabled;
    }

    public void setReflectionEnabled(boolean isReflectionEnabled) {
        mIsReflectionEnabled = isReflectionEnabled;
    }

    /**
     * Use Carefully, this is used to clean up the image for this ESImageView
     * Assumes that the ESImageView will be no longer needed and will be GC'd
     */
    public void recycle() {
        // Resetting the tag first makes results still arriving for the previous path fail the hash
        // check in setImage.
        mHashCode = -1;
        setBackgroundDrawable(null);
        setImageDrawable(null);
        if (mScalingBitmapDrawable != null) {
            mScalingBitmapDrawable.recycleBitmap();
            mScalingBitmapDrawable = null;
        }
        if (mPlaceHolderImage != null) {
            // Exact class match, so subclasses of ScalingBackgroundBitmapDrawable are not recycled
            // here; the placeholder field itself is kept and mAnimation is left untouched.
            if (mPlaceHolderImage.getClass().equals(ScalingBackgroundBitmapDrawable.class)) {
                ((ScalingBackgroundBitmapDrawable) mPlaceHolderImage)
                        .recycleBitmap();
            }
        }
    }

    /**
     * Set the image to display for a imageview if no image is attached, or if in the process of
     * retrieving an image for this imageview
     * 
     * @param loadingImagePath - Could be either a local or external path
     * @param crop - The crop method which crops the bitmap
     * @param gravity - How the bitmap is laid out
     */
    public void setLoadingImagePath(final String loadingImagePath, final String crop,
            final String gravity) {
        // Empty path: a fresh transparent ColorDrawable replaces any placeholder. Unlike the last
        // branch, which builds a placeholder only when none exists.
        if (TextUtils.isEmpty(loadingImagePath)) {
            mPlaceHolderImage = new ColorDrawable(0);
            setLevel(LEVEL_PLACE_HOLDER);
        } else if (loadingImagePath.indexOf("://") != -1) {
            // setImagePath supports External images
            setImagePathAndDisplay(loadingImagePath, crop, gravity);
        } else if (loadingImagePath.lastIndexOf(".animated") != -1
                || loadingImagePath.equals(USE_DEFAULT_LOADING_IMAGE)) {
            // The animation is built only once per view, so a later call with a different
            // animation path keeps the first one.
            if (mAnimation == null) {
                if (loadingImagePath.equals(USE_DEFAULT_LOADING_IMAGE)) {
                    mAnimation = BitmapUtil.getDefaultLoadingImage(mContext);
                } else {
                    mAnimation = BitmapUtil.getAnimationDrawableFromPath(mContext,
                            loadingImagePath);
                }
            }
            if (mAnimation != null) {
                setLevel(LEVEL_ANIMATION_HOLDER);
            }
        } else {
            // The placeholder is built only when none exists yet, so later loading paths are
            // ignored once one is set.
            if (mPlaceHolderImage == null) {
                // Passes false as the drawable's last argument, unlike setImage, which passes
                // mAddToRecycleList.
                mPlaceHolderImage = new ScalingBackgroundBitmapDrawable(this,
                        AppImage.getImageWithPath(loadingImagePath), crop, gravity, false);
            }
            if (mPlaceHolderImage != null) {
                setLevel(LEVEL_PLACE_HOLDER);
            }
        }
    }

    public void disableAutoScale() {
        mAutoScaleDown = false;
    }

    public boolean isAutoScaleDown() {
        return mAutoScaleDown;
    }

    public boolean isAddToRecycleList() {
        return mAddToRecycleList;
    }

    /**
     * If the absPath might be a external path, use this to associate an absPath for caching and
     * display one step
     * 
     * @param absPath
     * @param crop
     * @param gravity
     */
    public void setImagePathAndDisplay(String absPath, String crop, String gravity) {
        // The tag must be set before loading because setImage drops any bitmap whose path hash
        // differs from the tag; setImagePath alone shows nothing unless the tag already matches.
        setTag(absPath);
        setImagePath(absPath, crop, gravity);
    }

    /**
     * Loads an external or local image, depending on the absPath.
     * 
     * @param absPath - The image path
     * @param crop - The crop method which crops the bitmap
     * @param gravity - How the bitmap is laid out
     */
    public void setImagePath(final String absPath, final String crop,
            final String gravity, final boolean allowBitmapCopy) {
        // Empty paths do nothing; crop and gravity are stored so async results can read them back
        // through getImageCrop and getImageGravity.
        if (!TextUtils.isEmpty(absPath)) {
            mImageGravity = gravity;
            mImageCrop = crop;
    
            if (absPath.startsWith("file://")) {
                Bitmap bitmap = BitmapUtil.getBitmapFromFileSystem(absPath);
                if (bitmap != null) {
                    setImage(absPath, bitmap, crop, gravity);
                }
            } else if (absPath.contains("://")) {
                // Gravity counts only when it contains n, s, e or w and the crop is neither scale
                // nor fill; for example crop "center" with gravity "nw" sets mHasGravity.
                if (!("scale".equalsIgnoreCase(crop) || "fill".equalsIgnoreCase(crop))
                        && gravity != null && (gravity.contains("n") || gravity.contains("s") || gravity.contains("e")
                                || gravity.contains("w"))) {
                    mHasGravity = true;
                }
    
                // Remote loading belongs to ImageCache; the return keeps the local lookup below
                // from treating the URL as a file path.
                ImageCache.setImage(mContext.getImageCacheBusKey(), this, absPath);
                return;
            }
            Bitmap bitmap = null;
            // Strips a "file:" prefix, so "file:/sdcard/a.png" becomes "/sdcard/a.png".
            String localPath = absPath.startsWith("file:") ? absPath.substring(5) : absPath;

            // Do not load a local image if it's a animation
            if (localPath.lastIndexOf(".animated") != -1
                    || localPath.equals(USE_DEFAULT_LOADING_IMAGE)) {
                setLoadingImagePath(localPath, crop, gravity);
                return;
            }
            // Both custom dimensions must be nonzero for a sized load; otherwise the full image
            // loads with the reflection setting.
            if (getCustomWidth() != 0 && getCustomHeight() != 0) {
                bitmap = AppImage.getImageWithPath(this, localPath, getCustomWidth(),
                        getCustomHeight());
            } else {
                bitmap = AppImage.getImageWithPath(localPath, mIsReflectionEnabled);
            }
            if (bitmap != null) {
                if (allowBitmapCopy) {
                    // The immutable ARGB_8888 copy is a separate bitmap, so recycling it later
                    // leaves the bitmap AppImage returned untouched.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
                setImage(localPath, bitmap, crop, gravity);
                // Copied bitmaps belong to this view, so it registers with the activity for
                // recycling, even if it was built without the flag.
                if (allowBitmapCopy) { // allow bitmap copies are for when we create a bitmap from an image on a file system
                    if (mContext != null) {
                        mContext.addESImageViewToRecycleList(this);
                    }
                }
            }
        }
    }
    
    public void setImagePath(final String absPath, final String crop, final String gravity) {
        // Defaults to copying the bitmap before display.
        setImagePath(absPath, crop, gravity, true);
    }

    public int getCurrentHashCode() {
        return mCurrentHashCode;
    }

    /**
     * Sets the bitmap as a background of this view.
     * 
     * @param bitmap The image to set.
     */
    public void setImage(final String absPath, final Bitmap bitmap, final String crop,
            final String gravity) {

        // Applies the bitmap only when the tag equals this path's hash. For example, a result for
        // "b" arriving after the tag moved to "a" is rejected and, with the recycle-list flag,
        // recycled at once.
        if (bitmap != null && getTag() != null && getTag().equals(absPath.hashCode())) {
            mCurrentHashCode = absPath.hashCode();
            final ScalingBackgroundBitmapDrawable tmp = new ScalingBackgroundBitmapDrawable(this,
                    bitmap, crop, gravity, mAddToRecycleList);
            // The new drawable is installed before the old one is recycled, so the view never
            // draws a recycled bitmap.
            setBackgroundDrawable(tmp);
            mIsAnimation = false;
            mIsImageSet = true;
            if (mScalingBitmapDrawable != null) {
                // Detaching the callback stops the replaced drawable from invalidating this view.
                mScalingBitmapDrawable.setCallback(null);
                // Do not recycle these when we are potentially sharing bitmaps between ESImageViews
                if (mAddToRecycleList) {
                    mScalingBitmapDrawable.recycleBitmap();
                }
            }

            mScalingBitmapDrawable = tmp;
        } else if (mAddToRecycleList && bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * What image state to supply
     * 
     * @param value
     */
    public void setLevel(int value) {
        // LEVEL_IMAGE only clears the animation flag and leaves the background as it is. The
        // fallbacks recurse at most once, into LEVEL_TRANSPARENT.
        switch (value) {
        case LEVEL_IMAGE: {
            mIsAnimation = false;
        }
            break;
        // Shows the placeholder and recycles the current bitmap when the view owns it; with no
        // placeholder it drops to transparent.
        case LEVEL_PLACE_HOLDER:
        default: {
            if (mPlaceHolderImage != null) {
                mIsImageSet = false;
                setBackgroundDrawable(mPlaceHolderImage);
                if (mScalingBitmapDrawable != null && mAddToRecycleList) {
                    mScalingBitmapDrawable.recycleBitmap();
                }
                mIsAnimation = false;
            } else {
                setLevel(LEVEL_TRANSPARENT);
            }
        }
            break;
        // Tries the animation, then the placeholder, then transparent, in that order.
        case LEVEL_ANIMATION_HOLDER: {
            mIsImageSet = false;
            if (mAnimation != null) {
                mIsAnimation = true;
                setBackgroundDrawable(mAnimation);
                if (mScalingBitmapDrawable != null && mAddToRecycleList) {
                    mScalingBitmapDrawable.recycleBitmap();
                }
            } else if (mPlaceHolderImage != null) {
                setBackgroundDrawable(mPlaceHolderImage);
                mIsAnimation = false;
                if (mScalingBitmapDrawable != null && mAddToRecycleList) {
                    mScalingBitmapDrawable.recycleBitmap();
                }
            } else {
                setLevel(LEVEL_TRANSPARENT);
            }
        }
            break;
        // Leaves a blank background and releases the owned bitmap; this is the final fallback of
        // the other levels.
        case LEVEL_TRANSPARENT: {
            mIsImageSet = false;
            setBackgroundDrawable(mTransparent);
            mIsAnimation = false;
            if (mScalingBitmapDrawable != null && mAddToRecycleList) {
                mScalingBitmapDrawable.recycleBitmap();
            }
        }
            break;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mScalingBitmapDrawable != null) {
            mScalingBitmapDrawable.setAlpha(alpha);
        }
    }

    public int getRoundCornerPx() {
        return mRoundCornerPx;
    }

    public void setRoundCornerPx(final int roundCornerPx) {
        mRoundCornerPx = roundCornerPx;
    }

    @Override
    public void draw(Canvas canvas) {
        // The restart is posted rather than run inline so it happens after the current draw pass
        // has finished.
        super.draw(canvas);
        if (mIsAnimation && mAnimation != null) {
            post(new StartAnimation());
        }
    }

    /**
     * Clearing the flag after one restart means each switch to the animation level triggers one
     * restart, not one per frame.
     */
    private class StartAnimation implements Runnable {

        @Override
        public void run() {
            // Stop before start makes the animation begin again from its first frame.
            mAnimation.stop();
            mAnimation.start();
            // Animation is playing once, so we leave it as false.
            mIsAnimation = false;
        }
    }

    public String getImageGravity() {
        return mImageGravity;
    }

    public String getImageCrop() {
        return mImageCrop;
    }

    /**
     * A cache hit applies the bitmap at once, copied first when the view owns its bitmaps, so the
     * cached one is never recycled. A miss starts a download task or queues it.
     */
    private void loadUrlImage(final String url) {
        if (url == null || "".equals(url.trim())) {
            return;
        }

        Bitmap b = null;
        SoftReference<Bitmap> r = URL_IMAGE_CACHE.get(url);
        if (r != null) {
            b = r.get();
        }
        if (b == null) {
            final LoadUrlImageTask task = new LoadUrlImageTask(this, url);
            // With no task yet, the new task runs immediately; otherwise it runs only when the
            // queue is empty and the current task has finished, and is queued in every other case.
            if (LoadUrlImageTask.mCurrentTask == null) {
                task.execute();
            } else {
                synchronized (LoadUrlImageTask.mCurrentTask) {
                    if (LoadUrlImageTask.mCurrentTask == null || LoadUrlImageTask.mLoadQueue.size() == 0
                            && LoadUrlImageTask.mCurrentTask.getStatus() == AsyncTask.Status.FINISHED) {
                        task.execute();
                    } else {
                        // Add to Queue
                        LoadUrlImageTask.mLoadQueue.add(task);
                    }
                }
            }
        } else {
            if (isAddToRecycleList()) {
                // Only copy when added to the recycle list
                b = b.copy(Bitmap.Config.ARGB_8888, false);
            }
            // We can reuse
            setImage(url, b, mImageCrop, mImageGravity);
        }
    }

    /**
     * Downloads one URL per task; mCurrentTask and mLoadQueue are static, so downloads from every
     * view run one after another.
     */
    public static class LoadUrlImageTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * Scratch buffer size handed to BitmapFactory as inTempStorage.
         */
        private static final int ARRAY_BUFFER_SIZE = 17 * 1024;

        private static final int MAX_QUEUE_SIZE = 20;

        /**
         * Pending tasks wait here with a capacity of 20; onPostExecute takes the next one with
         * removeLast.
         */
        public static ESLinkedList<LoadUrlImageTask> mLoadQueue = new ESLinkedList(
                MAX_QUEUE_SIZE);

        public static LoadUrlImageTask mCurrentTask;

        private String mUrl;
        private ESImageView mImageView;

        public LoadUrlImageTask(ESImageView v, String url) {
            mImageView = v;
            mUrl = url;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // Records itself as the running task so loadUrlImage and onPostExecute can coordinate
            // on it.
            mCurrentTask = this;
            Bitmap bitmap = null;
            int hashCode = mUrl.hashCode();
            // Skips the download if the view has already been retagged; the second check after the
            // download catches retagging during the network wait.
            if (mImageView.getTag().equals(hashCode)) {
                SoftReference<Bitmap> r = URL_IMAGE_CACHE.get(mUrl);
                if (r != null) {
                    bitmap = r.get();
                }
                if (bitmap == null) {
                    bitmap = getExternalBitmap(mImageView, mUrl);
                }

                if (bitmap != null) {
                    if (mImageView.getTag().equals(hashCode)) {
                        if (mImageView.isAddToRecycleList()) {
                            // Copies so the view can recycle its bitmap without destroying the one
                            // held in URL_IMAGE_CACHE.
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        }
                    } else {
                        bitmap = null;
                    }

                }
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            Bitmap bitmap = result;
            int hashCode = mUrl.hashCode();
            if (mImageView.getTag().equals(hashCode)) {
                if (bitmap != null) {
                    try {
                        mImageView.setImage(mUrl, bitmap, mImageView.getImageCrop(),
                                mImageView.getImageGravity());
                    } catch (OutOfMemoryError m) {
                        System.gc();
                        LogMgr.error(CLASS_TAG, m.getMessage() + " url: " + mUrl);
                        mImageView.setLevel(LEVEL_PLACE_HOLDER);
                    }
                } else {
                    LogMgr.error(CLASS_TAG, "IMAGE NULL url: " + mUrl);
                    // Set it as a place holder so we do not display no image
                    mImageView.setLevel(LEVEL_PLACE_HOLDER);
                }
            }
            // Drops the view so this finished task, which may still be held in mCurrentTask, does
            // not keep it alive.
            mImageView = null;
            // Each finished task starts the next queued one, chaining the queue until it is empty.
            synchronized (mCurrentTask) {
                if (mLoadQueue.size() > 0) {
                    mCurrentTask = mLoadQueue.removeLast();
                    // Load the next image
                    mCurrentTask.execute();
                }
            }
        }

        /**
         * Static and usable without a view; with a null esiv no scaling happens. URLs that are
         * empty, invalid or contain "[[" return null without a request.
         */
        public static Bitmap getExternalBitmap(ESImageView esiv, final String url) {
            Bitmap bitmap = null;

            // URLs containing "[[" are not loaded as external images
            if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url) && !url.contains("[[")) {
                SoftReference<Bitmap> r = URL_IMAGE_CACHE.get(url);
                if (r != null) {
                    bitmap = r.get();
                }
                if (bitmap == null) {
                    final HttpGet get = new HttpGet(url);

                    HttpEntity entity = null;
                    // Up to two attempts: a non-200 status, empty data or a failed decode leads to
                    // a second try, an IOException stops at once, and a decoded bitmap breaks out.
                    for (int x = 0; x < 2; x++) {
                        InputStream in = null;
                        BufferedOutputStream out = null;
                        ByteArrayOutputStream dataStream = null;
                        try {
                            final HttpResponse response = HttpManager.execute(get);
                            entity = response.getEntity();
                            final StatusLine status = response.getStatusLine();
                            if (status.getStatusCode() == HttpStatus.SC_OK) {
                                in = null;
                                dataStream = new ByteArrayOutputStream();
                                out = new BufferedOutputStream(dataStream, 4 * 1024);
                                try {
                                    in = entity.getContent();
                                    final byte[] b = new byte[4 * 1024];
                                    // Copies the body in 4 KB chunks into memory so BitmapFactory
                                    // can decode the whole byte array.
                                    for (int read; (read = in.read(b)) != -1;) {
                                        out.write(b, 0, read);
                                    }
                                    out.flush();
                                    final byte[] data = dataStream.toByteArray();

                                    if (data.length > 0) {
                                        final BitmapFactory.Options opt = new BitmapFactory.Options();
                                        final byte[] byteArrayForBitmap = new byte[ARRAY_BUFFER_SIZE]; // approximately
                                                                                                       // 17KB
                                                                                                       // of
                                                                                                       // working
                                                                                                       // bytes
                                        opt.inTempStorage = byteArrayForBitmap;
                                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                                                opt);

                                        // Downscales only when the view crops with "scale" and
                                        // auto-scaling is on; getScaledBitmap returns null when no
                                        // scaling is needed, and then the original is kept.
                                        if (esiv != null
                                                && "scale".equalsIgnoreCase(esiv.getImageCrop())
                                                && esiv.isAutoScaleDown()) {
                                            final Bitmap tmpBmp = getScaledBitmap(bitmap,
                                                    esiv.getCustomWidth(), esiv.getCustomHeight());
                                            if (tmpBmp != null) {
                                                bitmap.recycle();
                                                bitmap = tmpBmp;
                                            }
                                        }
                                        if (bitmap != null) {
                                            // The cache holds the same bitmap that is returned,
                                            // which is why callers that own their bitmaps copy it
                                            // before display.
                                            r = new SoftReference<Bitmap>(bitmap);
                                            URL_IMAGE_CACHE.put(url, r);
                                            if (LogMgr.isLoggable(Log.DEBUG)) {
                                                LogMgr.debug(CLASS_TAG, "Image Downloaded: " + url);
                                            }
                                        } else {
                                            bitmap = null;
                                        }
                                    } else {
                                        bitmap = null;
                                    }
                                    if (bitmap == null) {
                                        if (LogMgr.isLoggable(Log.DEBUG)) {
                                            LogMgr.debug(CLASS_TAG, "Image NOT Downloaded: " + url);
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (OutOfMemoryError e) {
                                    // After an out-of-memory error the attempt yields null, a
                                    // collection is requested and the loop may try once more.
                                    bitmap = null;
                                    System.gc();
                                    LogMgr.error(CLASS_TAG, "PATH: " + url
                                            + " Stacktrace: " + Log.getStackTraceString(e));
                                } finally {
                                    BitmapUtil.closeStream(in);
                                    BitmapUtil.closeStream(out);
                                    BitmapUtil.closeStream(dataStream);
                                }
                            } else {
                                LogMgr.warn(CLASS_TAG, "Image Failed Http Response: "
                                        + status.getStatusCode() + " url " + url);
                            }
                        } catch (IOException e) {
                            bitmap = null;
                            LogMgr.error(CLASS_TAG, e.getMessage());
                            break;
                        } finally {
                            // Consuming the entity ends its content stream after every attempt,
                            // including failed ones, so the next request starts clean.
                            if (entity != null) {
                                try {
                                    EntityUtils.consume(entity);
                                } catch (IOException e) {
                                    LogMgr.error(CLASS_TAG, e);
                                }
                            }
                        }
                    }
                }
            }

            return bitmap;
        }

    }

    /**
     * Scales a bitmap to a width, height while preserving aspect ratio.
     * 
     * @param bitmap Bitmap to scale
     * @param canvasWidth Target width/height
     * @param canvasHeight
     * @return the scaled bitmap, or null if no scaling was needed
     */
    public static final Bitmap getScaledBitmap(final Bitmap bitmap, final int canvasWidth,
            final int canvasHeight) {
        // Only downscales and keeps the aspect ratio. Example: 800x600 into 400x400 gives ratios
        // 1.33 over 1.0, so the factor is 400/800 = 0.5 and the result is 400x300. Returns null
        // when the bitmap already fits or a canvas side is 0.
        Bitmap scaledBitmap = null;
        if (bitmap != null) {
            int intrinsicWidth = bitmap.getWidth();
            int intrinsicHeight = bitmap.getHeight();
            if (canvasWidth != 0 && canvasHeight != 0
                    && (intrinsicWidth > canvasWidth || intrinsicHeight > canvasHeight)) {
                final float intrinsic_aspect_ratio = (float) intrinsicWidth / intrinsicHeight;
                final float canvas_aspect_ratio = (float) canvasWidth / canvasHeight;

                float multFactor;
                if (intrinsic_aspect_ratio > canvas_aspect_ratio) {
                    multFactor = (float) canvasWidth / intrinsicWidth;
                } else {
                    multFactor = (float) canvasHeight / intrinsicHeight;
                }
                // The int casts truncate, so a side can come out one pixel below the exact
                // product.
                final int newWidth = (int) (intrinsicWidth * multFactor);
                final int newHeight = (int) (intrinsicHeight * multFactor);

                scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }
        }
        return scaledBitmap;
    }

    public int getCustomWidth() {
        // With edge gravity set, a custom width and height are reported as 0, so loads use the
        // full-size path.
        return !mHasGravity ? mCustomWidth : 0;
    }

    public void setCustomWidth(int customWidth) {
        this.mCustomWidth = customWidth;
    }

    public int getCustomHeight() {
        return !mHasGravity ? mCustomHeight : 0;
    }

    public void setCustomHeight(int customHeight) {
        this.mCustomHeight = customHeight;
    }
    
    
    public int getPosition() {
        return mPosition;
    }
    
    public void setPosition(int position) {
        this.mPosition = position;
    }


}
