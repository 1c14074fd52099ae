/*
 * Shows a block's feed as a swipeable image gallery built from two pages in a ViewFlipper. A
 * horizontal fling moves the feed query's cursor index, fills the page that is not shown from the
 * block, and then animates the flipper over to it. getViewLayout(context) must run first, because
 * it builds the flipper, the gesture detector and the animations, and opens the image cache
 * receiver; refreshView, setImage and onFling all depend on these, and onDestroy closes the
 * receiver. When the block has captions, each page is wrapped in an inflated caption layout, and
 * both pages share the caption view id chosen there.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.AbstractGalleryBlock;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ImageGalleryBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.ImageCache;
import com.zallelix.goggbridge.views.ESImageView;
import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

public class ImageGalleryController2 extends BlockViewController {
   /**
    * Both pages' image views get this same id; each lookup searches only one page's subtree, so it
    * finds that page's own view.
    */
   private static final int IMAGE_VIEW_ID = 23809;
   private boolean mShowCaption;
   private String mBusKey;
   private QueryResults mQueryResults;
   /**
    * Stays -1 unless getCaptionLayout picks the top or bottom id; findViewById(-1) returns null,
    * so setCaption then does nothing.
    */
   private int mCaptionViewId = -1;
   private AppViewControllerActivity mContext;
   private AbstractBus.Receiver<ThumbnailMessage> mOnCache;
   private GestureDetector mGestureDetector;
   private Animation slideLeftIn;
   private Animation slideLeftOut;
   private Animation slideRightIn;
   private Animation slideRightOut;
   private ViewFlipper flipper;
   /**
    * Sends every touch on the flipper to the gesture detector so that flings reach
    * MyGestureDetector.onFling.
    */
   private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
         return mGestureDetector.onTouchEvent(event);
      }
   };

   @Deprecated
   public ImageGalleryController2(Block block) {
      super(block);
   }

   @Override
   public Class getBlockClass() {
      return ImageGalleryBlock.class;
   }

   @Override
   public ImageGalleryBlock getBlock() {
      return (ImageGalleryBlock) this.block;
   }

   @Override
   public void onDestroy() {
      // Closes the cache receiver opened in getViewLayout.
      ImageCache.closeCache(mOnCache);
   }

   @Override
   protected View getViewLayout(AppViewControllerActivity context) {
      this.mContext = context;
      this.mContext.addCallbackController(this);
      // The bus key derived from this controller is what setImage later passes to
      // ImageCache.setImage.
      mBusKey = ImageCache.getBusKey(this);
      mOnCache = ImageCache.openCache(mBusKey, context);

      this.mGestureDetector = new GestureDetector(new MyGestureDetector());
      slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
      slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
      slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
      slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
      flipper = new ViewFlipper(context);
      flipper.setOnTouchListener(onTouchListener);
      // Being long-clickable lets the flipper consume the down event, so it keeps getting the rest
      // of the gesture.
      flipper.setLongClickable(true);

      // Two pages let one be filled off-screen while the other is displayed.
      ESImageView iv1 = new ESImageView(context, true);
      iv1.setId(IMAGE_VIEW_ID);
      flipper.addView(getViewLayout(iv1));
      ESImageView iv2 = new ESImageView(context, true);
      iv2.setId(IMAGE_VIEW_ID);
      flipper.addView(getViewLayout(iv2));

      return flipper;
   }

   @Override
   public void refreshView() {
      // Fetches fresh query results for the block's feed on every refresh; onFling relies on
      // mQueryResults having been set here.
      QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getBlock()
            .getFeed());
      this.mQueryResults = queryMgr.getCurrentQueryResults();
      // Only the page on screen is refilled; the hidden page is filled just before a flip.
      View v = flipper.getCurrentView();
      setCaption(v.findViewById(mCaptionViewId));
      setImage((ESImageView) v.findViewById(IMAGE_VIEW_ID));

   }

   private ViewGroup getViewLayout(ESImageView imageView) {
      ImageGalleryBlock block = getBlock();
      ViewGroup layout = new FrameLayout(this.mContext);
      layout.addView(imageView);
      imageView.setLoadingImagePath("default_loading_image", null, "c");
      if (block.hasCaptions()) {
         // This flag is set as a side effect of building the first page.
         this.mShowCaption = true;
         // Centers the image frame inside the RelativeLayout caption container.
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
               RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         lp.addRule(RelativeLayout.CENTER_IN_PARENT);
         layout.setLayoutParams(lp);
         RelativeLayout captionLayout = getCaptionLayout();
         captionLayout.addView(layout);
         layout = captionLayout;
      }
      return layout;
   }

   protected boolean setImage(ESImageView image) {
      image.setLevel(0);
      String imgUrl = getBlock().getImage();
      image.setTag(imgUrl);
      if (!ImageCache.setImage(mBusKey, image, imgUrl)) {
         image.setImagePath(imgUrl, "scale", null, false);
      }
      return true;
   }

   protected RelativeLayout getCaptionLayout() {
      RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
            this.mContext).inflate(R.layout.image_gallery_adapterview, null);
      AbstractGalleryBlock block = getBlock();
      String captionPosition = block.getCaptionPosition();
      FontSpec fontSpec = block.getCaptionFontSpec();

      // Any position other than exactly "Bottom" leaves the caption at the top.
      mCaptionViewId = R.id.image_gallery_textview_top;
      if (captionPosition.equals("Bottom"))
         mCaptionViewId = R.id.image_gallery_textview_bottom;

      TextView captionView = (TextView) layout.findViewById(mCaptionViewId);
      // With no font spec, the caption keeps the styling from the inflated layout.
      if (fontSpec != null) {
         captionView.setTextColor(fontSpec.getColor());
         captionView.setTextSize(fontSpec.getPointSize());
         captionView.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
      }

      this.mContext.getResources().getDrawable(
            R.drawable.rounded_corner_rectangle);
      // The background gets a 2-pixel gray stroke and alpha 128 of 255, roughly half opacity, over
      // the block's caption color.
      GradientDrawable background = (GradientDrawable) this.mContext
            .getResources().getDrawable(R.drawable.rounded_corner_rectangle);
      background.setStroke(2, Color.GRAY);
      background.setAlpha(128);
      background.setColor(block.getCaptionBackgroundColor());
      captionView.setBackgroundDrawable(background);
      return layout;
   }

   protected void setCaption(View captionView) {
      if (captionView != null) {
         // A null caption leaves the view invisible and its text unchanged.
         int visibility = View.INVISIBLE;
         String caption = getBlock().getCaption();
         if (caption != null) {
            visibility = View.VISIBLE;
            ((TextView) captionView).setText(caption.replaceAll("\\\\n", "\n"));
            captionView.bringToFront();
         }
         // If the block has no captions, the view stays hidden even when caption text exists.
         if (getBlock().hasCaptions()) {
            captionView.setVisibility(visibility);
         } else {
            captionView.setVisibility(View.INVISIBLE);
         }
      }
   }

   private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
      private static final int SWIPE_MAX_OFF_PATH = 250;
      private static final int SWIPE_MIN_DISTANCE = 120;
      private static final int SWIPE_THRESHOLD_VELOCITY = 200;

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
         return super.onSingleTapConfirmed(e);
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
         boolean res = false;
         // Vertical drift of 250 pixels or more means the gesture is not treated as a horizontal
         // swipe.
         float offPath = Math.abs(e1.getY() - e2.getY());
         try {
            if (offPath < SWIPE_MAX_OFF_PATH) {
               // Example: x goes from 400 to 250 (150 > 120) at velocityX -300 (abs 300 > 200)
               // with little vertical drift, so this is a leftward swipe that shows the next item.
               if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                     && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                  // next
                  int pos = mQueryResults.getCursorIndex() + 1;
                  // On the last item, nothing flips and the fling returns false.
                  if (pos < mQueryResults.getCount()) {
                     setFlipperImage(pos);
                     flipper.setInAnimation(slideRightIn);
                     flipper.setOutAnimation(slideLeftOut);
                     flipper.showNext();
                     res = true;
                  }

               } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                     && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                  // previous
                  int pos = mQueryResults.getCursorIndex() - 1;
                  // On the first item, index 0, a rightward swipe is ignored.
                  if (pos > -1) {
                     setFlipperImage(pos);
                     flipper.setInAnimation(slideLeftIn);
                     flipper.setOutAnimation(slideRightOut);
                     flipper.showPrevious();
                     res = true;
                  }
               }
            }
         } catch (Exception e) {
         }
         return res;
      }

      // Loads the item at the given position into the flipper child that is not shown
      private void setFlipperImage(int pos) {
         // Picks whichever of the two children is hidden, so the page on screen is not changed
         // before the animation.
         View v = null;
         if (flipper.getDisplayedChild() == 0) {
            v = flipper.getChildAt(1);
         } else {
            v = flipper.getChildAt(0);
         }
         // The cursor index is moved first, and the page is then filled from the block.
         mQueryResults.setCursorIndex(pos);
         setCaption(v.findViewById(mCaptionViewId));
         setImage((ESImageView) v.findViewById(IMAGE_VIEW_ID));
      }
   }

}
