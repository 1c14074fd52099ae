/*
 * Loads bitmaps from inline Base64 strings, drawable resources, assets or absolute file paths. It
 * caches them as soft references keyed by the path's hash code. It also builds StateListDrawables
 * whose pressed, focused and selected states use copies of an image tinted with the app's focus
 * and selected colors, and it registers those bitmaps with the activity's recycle list. It also
 * applies crop and gravity settings to an ImageView. Every member is static, so the two caches are
 * shared by all callers.
 */
package com.zallelix.goggbridge.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.scripts.ESPrivateData;
import com.zallelix.goggbridge.views.ESImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A utility class for handling images.
 */
public final class AppImage {

  private static final String CLASS_TAG = AppImage.class.getSimpleName();

  /**
   * Stores the result of each name lookup, including -1 for names whose reflection lookup failed,
   * so a failing name is not looked up again.
   */
  private static final HashMap<String, Integer> mImageResourceId = new HashMap<>();

  /**
   * Keys are path hash codes, so two paths with equal hashes share one entry. The soft references
   * can be cleared by the garbage collector, and readers must then treat the entry as a miss.
   */
  public static final KeyValueCache<Integer, SoftReference<Bitmap>> mAppImageValuesByPath = new KeyValueCache<>(15);

  public static Bitmap getImageWithPath(String imgPath) {
    return getImageWithPath(null, imgPath, 0, 0);
  }

  public static Bitmap getImageWithPath(String imgPath, boolean needReflectedImg) {
    return getImageWithPath(null, imgPath, 0, 0, true, needReflectedImg);
  }

  public static Bitmap getSelectedImageWithPath(String imgPath) {
    // Selected variants are looked up under the same path with a "selected/" prefix.
    return getImageWithPath(null, "selected/".intern() + imgPath, 0, 0);
  }

  public static Bitmap getImageWithPath(ESImageView view, String imgPath, int imgWidth, int imgHeight) {
    return getImageWithPath(view, imgPath, imgWidth, imgHeight, true);
  }

  public static Bitmap getImageWithPath(ESImageView view, String imgPath, int imgWidth, int imgHeight, boolean resizeImg) {
    return getImageWithPath(view, imgPath, imgWidth, imgHeight, resizeImg, false);
  }

  /**
   * Tries the cache first. A path of 2000 or more characters is then decoded as Base64 data.
   * Otherwise the path is tried as a drawable resource, then as an asset, and finally as a file
   * when it starts with "/". A newly loaded bitmap is cached before it is returned.
   */
  public static Bitmap getImageWithPath(ESImageView view, String imgPath, int imgWidth, int imgHeight, boolean resizeImg,
      boolean reflectedImage) {
    Bitmap image = null;
    int mapKey = -1;
    if (imgPath != null) {

      // The "_reflected" suffix gives the reflected form its own key, so the plain and reflected
      // bitmaps of one path are cached side by side.
      if (reflectedImage) {
        String tmpImgPath = imgPath + "_reflected";
        mapKey = tmpImgPath.hashCode();
      } else {
        mapKey = imgPath.hashCode();
      }
      SoftReference<Bitmap> imageValue = mAppImageValuesByPath.get(mapKey);
      if (imageValue != null) {
        image = imageValue.get();
      }
      if (image != null) {
        // A recycled bitmap cannot be drawn, so it is treated as a miss and loaded again.
        if (image.isRecycled()) {
          image = null;
        }
      }

      if (image == null && imgPath.length() >= 2000) {
        image = getDBImage(view, imgPath, mapKey, resizeImg);
      }

      if (image == null) {
        int resId = getResourceId(imgPath);
        // getResourceId returns -1 when no drawable matches the name.
        if (resId > -1) {
          image = BitmapFactory.decodeResource(AppResource.getInstance().getResources(), resId);
        } else {
          image = BitmapUtil.getBitmapFromAsset(imgPath);
        }
        if (image == null) {
          if (imgPath.startsWith("/")) {
            image = BitmapFactory.decodeFile(imgPath);
          }
        }
        if (reflectedImage && (image != null)) {
          Bitmap origBitmap = image;
          image = BitmapUtil.createReflectedImage(origBitmap);
          // Only the reflected copy is cached and returned, so the original is recycled to free
          // its memory.
          origBitmap.recycle();
        }
        if (image != null) {
          mAppImageValuesByPath.put(mapKey, new SoftReference<Bitmap>(image));
        }
      }
      if (image != null) {
        // Returns the instance held in the cache under mapKey, which the branch that produced the
        // bitmap has just read or stored.
        image = mAppImageValuesByPath.get(mapKey).get();
      }
    }

    return image;
  }

  /**
   * Removes newlines, decodes the Base64 text and then decodes the bytes into a bitmap. The bitmap
   * is scaled when the app scale is not 1 and resizeImg is set. It is then fitted to the view's
   * custom size when the view's crop is "scale" and auto scale-down is on. The result is cached
   * under mapKey. After each replacement the previous bitmap is recycled, so only the final bitmap
   * survives. The method returns null when decoding fails.
   */
  public static Bitmap getDBImage(ESImageView view, String imgPath, int mapKey, boolean resizeImg) {
    Bitmap image = null;
    int count = 0;
    do {
      try {
        byte[] imageBytes = Base64.decodeFast(imgPath.replaceAll("\n", ""));
        if (imageBytes != null && imageBytes.length > 0) {
          BitmapFactory.Options opt = new BitmapFactory.Options();
          // Supplies a 17 KB scratch buffer so that decodeByteArray does not allocate its own.
          byte[] byteArrayForBitmap = new byte[17408]; // 17 * 1024
          opt.inTempStorage = byteArrayForBitmap;
          image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);
          if (image != null) {
            if (resizeImg && AppResource.getInstance().getScale() != 1.0f) {
              Bitmap imageResize = Bitmap.createScaledBitmap(image,
                  AppResource.getInstance().getScaledDimension(image.getWidth()),
                  AppResource.getInstance().getScaledDimension(image.getHeight()), true);
              image.recycle();
              image = imageResize;
            }
            if (view != null && "scale".equalsIgnoreCase(view.getImageCrop()) && view.isAutoScaleDown()) {
              Bitmap tmpBmp = ESImageView.getScaledBitmap(image, view.getCustomWidth(), view.getCustomHeight());
              if (tmpBmp != null) {
                image.recycle();
                image = tmpBmp;
              }
            }
            mAppImageValuesByPath.put(mapKey, new SoftReference<Bitmap>(image));
          } else {
            LogMgr.error(CLASS_TAG, "Invalid DB Image: " + imgPath);
          }
          // Exits after any non-empty decode, even when the bitmap could not be built, so only an
          // OutOfMemoryError leads to the second of the two passes.
          break;
        }
      } catch (OutOfMemoryError e) {
        // Asks for a garbage collection before the retry so that the decode has a better chance of
        // finding memory.
        System.gc();
        LogMgr.error(CLASS_TAG, "url: " + imgPath + " " + e.getMessage());
      }
    } while (++count < 2);
    return image;
  }

  public static final StateListDrawable getStateListDrawable(AppViewControllerActivity activity, String imgName) {
    return getStateListDrawable(activity, null, imgName);
  }

  public static final StateListDrawable getStateListDrawable(AppViewControllerActivity activity, Bitmap imageBitmap, String imgName) {
    StateListDrawable stateList = null;
    Bitmap image = imageBitmap == null ? getImageWithPath(imgName) : imageBitmap;
    if (image != null) {
      // The private builder adds the normal bitmap to the activity's recycle list, so the image is
      // copied first. Otherwise recycling it would also invalidate the bitmap held in the path
      // cache.
      image = image.copy(Bitmap.Config.ARGB_8888, false); // copying the image
      BitmapDrawable imageSelected = null;
      BitmapDrawable imageFocused = null;
      Bitmap imageSelectedBitmap = getColorFilteredSelectedBitmap(image);
      Bitmap imageFocusedBitmap = getColorFilteredFocusBitmap(image);
      if (imageSelectedBitmap != null) {
        imageFocused = new BitmapDrawable(activity.getResources(), imageFocusedBitmap);
        imageSelected = new BitmapDrawable(activity.getResources(), imageSelectedBitmap);
      }
      stateList = getStateListDrawable(activity, new BitmapDrawable(activity.getResources(), image), imageFocused, imageSelected);
    }
    return stateList;
  }

  public static final StateListDrawable getStateListDrawableNoRecycleImage(AppViewControllerActivity activity, BitmapDrawable imageNormal,
      BitmapDrawable imageFocused, BitmapDrawable imageSelected) {
    return getStateListDrawable(activity, imageNormal, imageFocused, imageSelected, false);
  }

  public static final StateListDrawable getStateListDrawable(AppViewControllerActivity activity, BitmapDrawable imageNormal,
      BitmapDrawable imageFocused, BitmapDrawable imageSelected) {
    return getStateListDrawable(activity, imageNormal, imageFocused, imageSelected, true);
  }

  /**
   * A missing focused or selected drawable is filled from the other one, or from the normal
   * drawable when both are missing. When recycleNormalImage is false, a focused or selected
   * drawable that is the same instance as the normal one is not registered. For example, the
   * no-recycle variant with both missing registers nothing.
   */
  private static final StateListDrawable getStateListDrawable(AppViewControllerActivity activity, BitmapDrawable imageNormal,
      BitmapDrawable imageFocused, BitmapDrawable imageSelected, boolean recycleNormalImage) {
    if (imageFocused == null && imageSelected == null) {
      imageFocused = imageNormal;
      imageSelected = imageNormal;
    } else if (imageFocused == null) {
      imageFocused = imageSelected;
    } else if (imageSelected == null) {
      imageSelected = imageFocused;
    }
    if (recycleNormalImage) {
      activity.addBitmapToRecycleList((imageNormal).getBitmap());
    }
    if (recycleNormalImage || imageFocused != imageNormal) {
      activity.addBitmapToRecycleList((imageFocused).getBitmap());
    }
    if (recycleNormalImage || imageSelected != imageNormal) {
      activity.addBitmapToRecycleList((imageSelected).getBitmap());
    }

    StateListDrawable stateList = new StateListDrawable();
    BitmapDrawable focusedImage = imageFocused;
    if (Util.isGoogleTV()) {
      // On Google TV the focus image is a mutable ARGB_4444 copy of the focused bitmap with white
      // lines drawn along its four edges, which gives it a visible border.
      Bitmap convertedImg = imageFocused.getBitmap().copy(Config.ARGB_4444, true);
      Canvas canvas = new Canvas(convertedImg);
      activity.addBitmapToRecycleList(convertedImg);
      Paint paint = new Paint();
      paint.setColor(Color.WHITE);
      canvas.drawLine(0, 0, convertedImg.getWidth(), 1, paint);
      canvas.drawLine(0, 0, 1, convertedImg.getHeight(), paint);
      canvas.drawLine(convertedImg.getWidth() - 1, 0, convertedImg.getWidth(), convertedImg.getHeight(), paint);
      canvas.drawLine(0, convertedImg.getHeight() - 1, convertedImg.getWidth(), convertedImg.getHeight(), paint);
      focusedImage = new BitmapDrawable(AppResource.getInstance().getResources(), convertedImg);
    }
    // A StateListDrawable uses the first state set that matches, so pressed wins over focused,
    // focused wins over selected, and enabled, added last, acts as the fallback.
    stateList.addState(new int[] { android.R.attr.state_pressed }, imageSelected);
    // Iris apps show the plain image when focused instead of a tinted or bordered one.
    BitmapDrawable focusStateImage = AppResource.getInstance().getApp().isIris() ? imageNormal : focusedImage;
    stateList.addState(new int[] { android.R.attr.state_focused }, focusStateImage);
    stateList.addState(new int[] { android.R.attr.state_selected }, imageFocused);
    stateList.addState(new int[] { android.R.attr.state_enabled }, imageNormal);
    return stateList;
  }

  public static StateListDrawable getStateListCheckboxDrawable(AppViewControllerActivity activity, Bitmap imgChkBitMap,
      Bitmap imgUnChkBitMap) {
    BitmapDrawable imgChked = new BitmapDrawable(imgChkBitMap);
    // When no unchecked bitmap is given, both states show the checked image.
    BitmapDrawable imgUnChked = imgUnChkBitMap == null ? imgChked : new BitmapDrawable(imgUnChkBitMap);

    StateListDrawable sl = new StateListDrawable();

    // Every entry requires the enabled state, so a disabled checkbox matches none of these
    // entries. The entries for a window without focus come first so they are matched before the
    // pressed and focused entries.
    sl.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, imgChked);
    sl.addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, imgUnChked);
    sl.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed, android.R.attr.state_enabled }, imgChked);
    sl.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed, android.R.attr.state_enabled }, imgUnChked);
    sl.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled }, imgChked);
    sl.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled }, imgUnChked);
    sl.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, imgChked);
    sl.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_enabled }, imgUnChked);
    return sl;
  }

  /**
   * No normal state is added here, so any state not listed draws nothing.
   */
  public static final StateListDrawable getStateListDrawableForList(Drawable imageFocused, Drawable imageSelected) {
    StateListDrawable stateList = new StateListDrawable();
    stateList.addState(new int[] { android.R.attr.state_pressed }, imageSelected);
    stateList.addState(new int[] { android.R.attr.state_focused }, imageFocused);
    stateList.addState(new int[] { android.R.attr.state_selected }, imageFocused);
    return stateList;
  }

  public static final StateListDrawable getStateListDrawableForList(Drawable imageNormal, Drawable imageFocused, Drawable imageSelected) {
    StateListDrawable stateList = getStateListDrawableForList(imageFocused, imageSelected);
    // The enabled entry goes last so that pressed, focused and selected are still matched before
    // it.
    if (imageNormal != null)
      stateList.addState(new int[] { android.R.attr.state_enabled }, imageNormal);
    return stateList;
  }

  public static final StateListDrawable getStateListDrawableNavBar() {
    StateListDrawable stateList = new StateListDrawable();
    stateList.addState(new int[] { android.R.attr.state_pressed }, getFocusColorDrawable());
    stateList.addState(new int[] { android.R.attr.state_focused }, getFocusColorDrawable());
    stateList.addState(new int[] { android.R.attr.state_selected }, getSelectedColorDrawable());
    return stateList;
  }

  public static final GradientDrawable getFocusColorDrawable() {
    int edgeColor = AppResource.getInstance().getApp().getFocusColor();
    int centerColor = AppResource.getInstance().getApp().getFocusCenterColor();
    // Five stops run from top to bottom, with the edge color at the top and bottom and the center
    // color across the middle three.
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { edgeColor, centerColor, centerColor, centerColor,
        edgeColor });
  }

  public static final GradientDrawable getSelectedColorDrawable() {
    int edgeColor = AppResource.getInstance().getApp().getSelectedColor();
    int centerColor = AppResource.getInstance().getApp().getSelectedCenterColor();
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { edgeColor, centerColor, centerColor, centerColor,
        edgeColor });
  }

  public static final Bitmap getColorFilteredFocusBitmap(Bitmap bitmap) {
    return getColorFilteredBitmap(bitmap, AppResource.getInstance().getApp().getFocusColor());
  }

  public static final Bitmap getColorFilteredSelectedBitmap(Bitmap bitmap) {
    return getColorFilteredBitmap(bitmap, AppResource.getInstance().getApp().getSelectedColor());
  }

  /**
   * Each output color channel is 0.3 times the sum of the input R, G and B plus that channel of
   * the tint, clamped to 255, and alpha is kept. For example, a grey pixel of (100,100,100) with a
   * tint red of 50 gives a red of 0.3*300+50 = 140. The result is a new ARGB_4444 bitmap with the
   * source's size and density.
   */
  public static final Bitmap getColorFilteredBitmap(Bitmap bitmap, int color) {
    float[] array = new float[] { 0.3f, 0.3f, 0.3f, 0, (float) Color.red(color),
        0.3f, 0.3f, 0.3f, 0, (float) Color.green(color), 0.3f, 0.3f, 0.3f, 0, (float) Color.blue(color), 0, 0, 0, 1, 0 };
    ColorMatrix matrix = new ColorMatrix(array);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
    Bitmap convertedImg = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_4444);
    convertedImg.setDensity(bitmap.getDensity());
    Canvas canvas = new Canvas(convertedImg);
    Paint paint = new Paint();
    paint.setColorFilter(filter);
    canvas.drawBitmap(bitmap, 0, 0, paint);
    return convertedImg;
  }

  /**
   * Obtains an Android resource id for the given ES resource name.
   * 
   * @param imgName
   *          The ES resource name for a drawable.
   * @return An Android resource id or -1 if no resource exists.
   */
  public static final int getResourceId(final String imgName) {
    Integer id = mImageResourceId.get(imgName);
    if (id == null) {
      // mapping the image name to its resource file name, if one is registered
      String protectedFileName = ESPrivateData.ImageNameToFileNameMap.get(imgName);
      String finalImg = protectedFileName == null ? imgName : protectedFileName;
      if (!TextUtils.isEmpty(finalImg)) {
        // A name without a dot is neither looked up nor cached and yields -1. Otherwise the
        // extension is dropped and the rest is read as a field of R.drawable, so "icon.png" looks
        // up R.drawable.icon.
        if (finalImg.lastIndexOf(".") != -1) {
          try {
            id = (Integer) R.drawable.class.getDeclaredField(finalImg.substring(0, finalImg.lastIndexOf("."))).get(null);
            mImageResourceId.put(imgName, id);
          } catch (Exception e) {
            LogMgr.warn(CLASS_TAG, String.format("Path: %s Exception: %s", imgName, e));
            mImageResourceId.put(imgName, -1);
          }
        }
      }
    }
    return id == null ? -1 : id;
  }

  /**
   * When no drawable matches and the name is at least 50 characters long, the name is decoded as
   * Base64 image data. If neither source yields an image, the view is left unchanged. A crop of
   * "scale" or "fill" picks FIT_CENTER or CENTER_CROP. Any other crop falls back to the
   * compass-letter gravity, and when gravity is null nothing is set.
   */
  public static void setCropGravity(ImageView imgView, String imgName, String crop, String gravity) {
    int imgId = getResourceId(imgName);
    Bitmap image = null;
    if (imgId == -1) {
      if (imgName.length() >= 50) {
        image = getDBImage(null, imgName, imgName.hashCode(), true);
      }
      if (image == null) {
        return;
      }
    }
    if ("scale".equalsIgnoreCase(crop)) {
      imgView.setScaleType(ScaleType.FIT_CENTER);
      if (image != null) {
        imgView.setImageBitmap(image);
      } else {
        imgView.setImageResource(imgId);
      }
    } else if ("fill".equalsIgnoreCase(crop)) {
      imgView.setScaleType(ScaleType.CENTER_CROP);
      if (image != null) {
        imgView.setImageBitmap(image);
      } else {
        imgView.setImageResource(imgId);
      }
    } else if (gravity != null) {
      int verticalGravity;
      int horizontalGravity;
      // Letters are searched anywhere in the string, and "n" is tested before "s" and "e" before
      // "w". For example, "ne" gives TOP with RIGHT.
      if (gravity.contains("n")) {
        verticalGravity = Gravity.TOP;
      } else if (gravity.contains("s")) {
        verticalGravity = Gravity.BOTTOM;
      } else {
        verticalGravity = Gravity.CENTER_VERTICAL;
      }
      if (gravity.contains("e")) {
        horizontalGravity = Gravity.RIGHT;
      } else if (gravity.contains("w")) {
        horizontalGravity = Gravity.LEFT;
      } else {
        horizontalGravity = Gravity.CENTER_HORIZONTAL;
      }
      int intGravity = verticalGravity | horizontalGravity;
      // Only the centre, top-left and bottom-right positions have a matching ImageView scale type
      // (CENTER, FIT_START, FIT_END). Any other combination, such as "ne", sets the image as the
      // background and applies the gravity to the background drawable instead.
      if ((verticalGravity == Gravity.CENTER_VERTICAL && horizontalGravity == Gravity.CENTER_HORIZONTAL)
          || (verticalGravity == Gravity.TOP && horizontalGravity == Gravity.LEFT)
          || (verticalGravity == Gravity.BOTTOM && horizontalGravity == Gravity.RIGHT)) {

        if (verticalGravity == Gravity.TOP && horizontalGravity == Gravity.LEFT) {
          imgView.setScaleType(ScaleType.FIT_START);
        } else if (verticalGravity == Gravity.BOTTOM && horizontalGravity == Gravity.RIGHT) {
          imgView.setScaleType(ScaleType.FIT_END);
        } else {
          imgView.setScaleType(ScaleType.CENTER);
        }
        if (image != null) {
          imgView.setImageBitmap(image);
        } else {
          imgView.setImageResource(imgId);
        }
      } else {
        if (image != null) {
          imgView.setBackgroundDrawable(new BitmapDrawable(imgView.getResources(), image));
        } else {
          imgView.setBackgroundResource(imgId);
        }
        ((BitmapDrawable) imgView.getBackground()).setGravity(intGravity);
      }
    }
  }
}
