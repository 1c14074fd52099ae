/*
 * Builds the horizontal title bar for a title bar block: an optional left button, a centred title
 * (an image, or title and subtitle text), and either a right button or a pair of arrow buttons
 * that step through the current query results. getViewLayout creates the views once and keeps them
 * in fields. updateUiData runs at the end of that build and again from refreshView, filling text
 * and enabling or disabling the arrows from those fields, so refreshView relies on getViewLayout
 * having run first. Button taps are passed to the block as tapLeft and tapRight events. A burst of
 * 15 touches within a second on the bar opens a small dialog with version details and a log
 * upload.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TitleBarBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.views.ESImageView;

/**
 * A controller for a TitleBar block.<br/>
 * This creates a layout to render a simple TitleBar view. It consists of a title
 * label and two buttons which can have a left or right place on the layout.
 */

public class TitleBarController extends BlockViewController {
  /**
   * Passed to showDialog to tell the About alert apart from the choices dialog.
   */
  private static final int DIALOG_ALERT                = 600;
  private static final int DIALOG_CHOICES              = 601;
  /**
   * Labels for the two Nav segment buttons that step back and forward through the query results.
   */
  private static final String LEFT_ARROW = "<";
  private static final String RIGHT_ARROW = ">";

  /**
   * Set by getViewLayout; the listeners and the invisible placeholder buttons read it, so they
   * need the view to be built first.
   */
  private AppViewControllerActivity mContext;
  private TitleBarBlock block;

  /**
   * Start time in milliseconds of the current one-second touch window, and the number of touches
   * counted in it; used only by logTouchListener.
   */
  private long mFirstTouchTime = 0;
  private int mTouches = 0;

  /**
   * Only one of the image or text variant is created per side, depending on whether the block
   * supplies a button image.
   */
  private ImageButton leftImageButton;
  private ImageButton rightImageButton;

  private Button leftButton;
  private Button rightButton;
  /**
   * Centre view: an image view, a single text view, or a vertical layout holding title and
   * subtitle.
   */
  private View imageTextView;
  private TextView titleText = null;
  private TextView subtitleText = null;
  private Button leftSegmentButton;
  private Button rightSegmentButton;

  /**
   * Position in queryResults shown by the Nav arrows; read from the results when the view is built
   * and moved by the arrow listeners.
   */
  private int cursorIndex;
  private QueryResults queryResults;
  /**
   * The choices dialog, kept in a field so the Cancel button and logDialogOnClickListener can
   * close it.
   */
  private Dialog dialog;

  /**
   * Counts touches on the bar within a window that restarts once more than 1000 ms have passed
   * since its first touch. For example, 15 touches in 0.8 s open the dialog, but 10 touches, a 1.2
   * s pause and 5 more do not, because the pause resets the count to zero. Only the 15th touch
   * opens it and returns true. Later touches keep counting past 15, so the dialog does not reopen
   * until the window resets.
   */
  private View.OnTouchListener logTouchListener = new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent event) {
      if (System.currentTimeMillis() - mFirstTouchTime > 1000) {
        mFirstTouchTime = System.currentTimeMillis();
        mTouches = 0;
      }
      
      boolean result = false;
      mTouches++;
      if (mTouches == 15) {
        mContext.getWindow().setFlags(0x00020000, 0x00020000); // FLAG_ALT_FOCUSABLE_IM
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(10, 10, 10, 5);

        // A new dialog is made each time, replacing the one stored in the field.
        dialog = new Dialog(mContext);

        String[] buttonStrings = { "About", "Upload Log" };
        // Both buttons share one listener, which tells them apart by their text.
        for (String buttonString : buttonStrings) {
          Button logButton = new Button(mContext);
          logButton.setOnClickListener(logDialogOnClickListener);
          logButton.setTextAppearance(mContext, R.style.Theme_DialogButtons);
          logButton.setText(buttonString);
          linearLayout.addView(logButton);
        }
        Button cancelButton = new Button(mContext);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            dialog.cancel();
          }
        });
        cancelButton.setTextAppearance(mContext, R.style.Theme_DialogButtons);
        cancelButton.setText("Cancel");
        linearLayout.addView(cancelButton);

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(linearLayout);
        
        // Width comes from getMaxButtonWidth; height wraps the stacked buttons.
        dialog.getWindow().setLayout(getMaxButtonWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        showDialog(mContext, DIALOG_CHOICES, dialog);
        result = true;
      }
      return result;

    }
  };
  private View.OnClickListener logDialogOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {

      // Any other button reaching this listener is the Upload Log one.
      if (((TextView) view).getText().equals("About")) {
        StringBuilder aboutMsg = new StringBuilder("Version Name: ");
        AppResource appResource = AppResource.getInstance();
        // Message lines are version name, build (with " adhoc" appended for ad hoc builds) and
        // device id.
        aboutMsg.append(appResource.getAppVersion()).append("\nBuild: ").append(appResource.getAppBuild())
            .append(AppResource.getInstance().isAdHocBuild() ? " adhoc" : "").append("\nDevice Id: ").append(AppResource.DEVICE_ID);

        AlertDialog alertDialog = new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert).setMessage(aboutMsg.toString())
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            }).create();
        showDialog(mContext, DIALOG_ALERT, alertDialog);
      } else {
        // The upload runs on a new thread so the click handler returns at once instead of blocking
        // the UI thread.
        new Thread() {
          public void run() {
            LogMgr logMgr = new LogMgr();
            logMgr.uploadLogFile();
          }
        }.start();
      }

      // Closes the choices dialog in both branches; the About alert is a separate dialog and stays
      // open.
      dialog.cancel();
    }
  };
  private View.OnClickListener leftButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      // The block gets the first chance at the tap; the back behaviour below runs only when it
      // reports the event unhandled.
      boolean isEventHandled = block.handleEvent(mContext, "tapLeft", v);
      // If the block, handles back event, ignore the default behaviour
      if (!isEventHandled && "Back".equalsIgnoreCase(block.getLeftButtonStyle())) {
        // Only a key-up event for the back key is sent to the activity.
        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        mContext.dispatchKeyEvent(upEvent);
      }

    }
  };
  private View.OnClickListener rightButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      block.handleEvent(mContext, "tapRight", v);
    }
  };
  private View.OnClickListener leftSegmentButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Moves one record back and pushes the new position into the shared query results, then
      // reports tapRight to the block. updateUiData enables and wires this arrow only when the
      // index is above zero.
      cursorIndex--;
      queryResults.setCursorIndex(cursorIndex);

      block.handleEvent(mContext, "tapRight", v);
    }
  };
  private View.OnClickListener rightSegmentButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Moves one record forward. updateUiData wires this listener only while the index is below
      // the last position, count - 1.
      cursorIndex++;
      queryResults.setCursorIndex(cursorIndex);
      block.handleEvent(mContext, "tapRight", v);
    }
  };
  /**
   * Default constructor.
   */
  public TitleBarController(Block block) {
    super(block);
    this.block = (TitleBarBlock) block;
    // For a Nav right button the results are fetched here as well, so queryResults is set before
    // any view is built. getViewLayout fetches them again and also reads the cursor index.
    if ("nav".equalsIgnoreCase(this.block.getRightButtonStyle())) {
      queryResults = AppResource.getQueryMgrWithDataSourcePath(this.block.getFeed()).getCurrentQueryResults();
    }
  }

  @Override
  public Class getBlockClass() {
    return TitleBarBlock.class;
  }

  @Override
  public void refreshView() {
    updateUiData();
  }

  /**
   * Updates the view UI with data from the source block.
   */
  private void updateUiData() {   
    
    if (titleText != null) {
      String titleTextString = block.getTitleText();
      // INVISIBLE rather than GONE keeps the title's space, so the buttons stay where they are.
      if(TextUtils.isEmpty(titleTextString)){
        titleText.setVisibility(View.INVISIBLE);
      } else{
        titleText.setText(block.getTitleText());
        titleText.setVisibility(View.VISIBLE);
      }
    }
    if (subtitleText != null) {
      subtitleText.setText(block.getSubTitleText());
    }
    if (leftButton != null) {
      // In Back style the text is set only when there is history to go back to; otherwise the
      // button keeps its current text. An empty block text falls back to "Back".
      if ("Back".equalsIgnoreCase(block.getLeftButtonStyle())) {
        if (AppResource.getInstance().hasHistory()) {
          leftButton.setText(block.getLeftButtonText().length() > 0 ? block.getLeftButtonText() : "Back");
        }
      } else {
        // An empty button text falls back to the style name itself; for example, a "normal" style
        // with no text shows "normal".
        leftButton.setText(block.getLeftButtonText().length() > 0 ? block.getLeftButtonText() : block.getLeftButtonStyle());
      }
    }
    if (rightButton != null) {
      rightButton.setText(block.getRightButtonText());
    }
    if (leftSegmentButton != null) {
      // At the first record the back arrow is disabled and its listener removed, so taps do
      // nothing.
      if (cursorIndex == 0) {
        leftSegmentButton.setEnabled(false);
        leftSegmentButton.setOnClickListener(null);
      } else {
        leftSegmentButton.setEnabled(true);
        leftSegmentButton.setOnClickListener(leftSegmentButtonListener);
      }
    }
    if (rightSegmentButton != null) {
      // At the last record the forward arrow is disabled; with 5 results that is index 5 - 1 = 4.
      if (cursorIndex == queryResults.getCount() - 1) {
        rightSegmentButton.setEnabled(false);
        rightSegmentButton.setOnClickListener(null);
      } else {
        rightSegmentButton.setEnabled(true);
        rightSegmentButton.setOnClickListener(rightSegmentButtonListener);
      }
    }
  }

  /**
   * Gets a flat title bar layout for the passed view context.
   * <p/>
   * Iterates the collection of data items that compose a title bar and creates
   * a layout containing a title label and one or two buttons if available.
   * 
   * @param context The Android Context which is creating this layout.
   */
  @Override
  public View getViewLayout(AppViewControllerActivity context) {

    boolean hasLeftView = false;
    boolean hasRightView = false;
    // Stored before anything else because the helpers and listeners below use mContext.
    mContext = context;
    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(5, 1, 5, 1);

    
    setLayoutBackground(context, layout, block);
    
    // Refreshes the results and takes their current cursor index, which updateUiData uses to
    // enable the arrows.
    if ("Nav".equalsIgnoreCase(block.getRightButtonStyle())) {
      queryResults = AppResource.getQueryMgrWithDataSourcePath(block.getFeed()).getCurrentQueryResults();
      cursorIndex = queryResults.getCursorIndex();
    }
    
    // The Back style creates no left button here; instead the block is registered with the
    // activity as its back block.
    if ("Back".equalsIgnoreCase(block.getLeftButtonStyle())) {
      context.setBackBlock(block);
    } else if ("normal".equalsIgnoreCase(block.getLeftButtonStyle())) {
      // With an image, the left view is an ImageButton. It becomes clickable only when the block
      // handles tapLeft, in which case AppImage builds a state list drawable from the image. If
      // the image or that drawable cannot be made, no left view is added.
      if (block.getLeftButtonImage().length() > 0) {
        boolean eventHandled = block.handlesEvent("tapLeft");
        Bitmap img = AppImage.getImageWithPath(block.getLeftButtonImage());
        if (img != null) {
          if (eventHandled) {
            StateListDrawable sld = AppImage.getStateListDrawable(context, img, block.getLeftButtonImage());
            if (sld != null) {
              leftImageButton = new ImageButton(context);
              leftImageButton.setBackgroundColor(Color.TRANSPARENT);
              leftImageButton.setOnClickListener(leftButtonListener);
              leftImageButton.setImageDrawable(sld);
            }
          } else {
            // Without a handler the button is display only. It shows an immutable ARGB_8888 copy
            // of the image, registered with the activity's recycle list, and cannot take focus.
            Bitmap leftImage = img.copy(Bitmap.Config.ARGB_8888, false);
            context.addBitmapToRecycleList(leftImage);
            leftImageButton = new ImageButton(context);
            leftImageButton.setBackgroundColor(Color.TRANSPARENT);
            leftImageButton.setImageDrawable(new BitmapDrawable(leftImage));
            leftImageButton.setFocusable(false);
          }
          
        }

        if (leftImageButton != null) {
          leftImageButton.setPadding(0, 0, 0, 0);
          hasLeftView = true;
        }
      } else {
        // With no image, a plain small button is used; updateUiData fills in its text.
        hasLeftView = true;
        leftButton = new Button(context);
        leftButton.setBackgroundResource(android.R.drawable.btn_default_small);
        leftButton.setOnClickListener(leftButtonListener);
      }
    }

    // A title image takes precedence over text; title and subtitle views are then not created.
    if (block.getTitleImage().length() > 0) {
      imageTextView = new ESImageView(context, block.getTitleImage(), "scale", null);
    } else {
      String titleTextString = block.getTitleText();
      String subTitleText = block.getSubTitleText();
      
      // The title view is always created in this branch, even for empty text, so it keeps its
      // space while hidden.
      titleText = setTextView(context, block.getTitleFontSpec(), titleTextString, R.style.Theme_TitleBarTitleTextAppearance);
      if(TextUtils.isEmpty(titleTextString)){
        titleText.setVisibility(View.INVISIBLE);
      }
      if (!TextUtils.isEmpty(subTitleText)) {
        subtitleText = setTextView(context, block.getSubTitleFontSpec(), subTitleText, R.style.Theme_TitleBarSubTitleTextAppearance);
      }

      // When both are present, they are stacked vertically in their own centred layout, which
      // becomes the centre view.
      if (titleText != null && subtitleText != null) {
        LinearLayout titleSubtitleLayout = new LinearLayout(context);
        titleSubtitleLayout.setOrientation(LinearLayout.VERTICAL);
        titleSubtitleLayout.setGravity(Gravity.CENTER);
        titleSubtitleLayout.addView(titleText);
        titleSubtitleLayout.addView(subtitleText);
        imageTextView = titleSubtitleLayout;
      } else if (titleText != null) {
        imageTextView = titleText;
      } else if (subtitleText != null) {
        imageTextView = subtitleText;
      }
    }

    if ("normal".equalsIgnoreCase(block.getRightButtonStyle())) {
      // The right side mirrors the left: a plain button without an image, or else an ImageButton
      // that is clickable only when the block handles tapRight.
      if (TextUtils.isEmpty(block.getRightButtonImage())) {
        hasRightView = true;
        rightButton = new Button(context);
        rightButton.setBackgroundResource(android.R.drawable.btn_default_small);
        rightButton.setOnClickListener(rightButtonListener);
      } else {
        boolean eventHandled = block.handlesEvent("tapRight");
        Bitmap img = AppImage.getImageWithPath(block.getRightButtonImage());
        if (img != null) {
          if (eventHandled) {
            StateListDrawable sld = AppImage.getStateListDrawable(context, img, block.getRightButtonImage());
            if (sld != null) {
              rightImageButton = new ImageButton(context);
              rightImageButton.setBackgroundColor(Color.TRANSPARENT);
              rightImageButton.setOnClickListener(rightButtonListener);
              rightImageButton.setImageDrawable(sld);
            }
          } else {
            if (img != null) {
              Bitmap rightImage = img.copy(Bitmap.Config.ARGB_8888, false);
              context.addBitmapToRecycleList(rightImage);
              rightImageButton = new ImageButton(context);
              rightImageButton.setBackgroundColor(Color.TRANSPARENT);
              rightImageButton.setImageDrawable(new BitmapDrawable(rightImage));
              rightImageButton.setFocusable(false);
            }
          }
        }
        if (rightImageButton != null) {
          rightImageButton.setPadding(0, 0, 0, 0);
          hasRightView = true;
        }
      }
    } else if ("Nav".equalsIgnoreCase(block.getRightButtonStyle())) {

      // Arrows are added only when there is at least one result; otherwise the right side stays
      // empty.
      if (queryResults.getCount() > 0) {

        final AppResource res = AppResource.getInstance();
        final int rightSegmentId = 100;
        // Each arrow is given the scaled width of 35, so the pair takes the scaled equivalent of
        // 70.
        int segmentDim = res.getScaledDimension(35);
        leftSegmentButton = new Button(context);
        leftSegmentButton.setBackgroundResource(android.R.drawable.btn_default_small);
        leftSegmentButton.setText(LEFT_ARROW);
        leftSegmentButton.setTextAppearance(context, R.style.Theme_SegmentedControlTextAppearance);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(segmentDim, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftSegmentButton.setLayoutParams(params);

        rightSegmentButton = new Button(context);
        rightSegmentButton.setBackgroundResource(android.R.drawable.btn_default_small);
        rightSegmentButton.setText(RIGHT_ARROW);
        rightSegmentButton.setTextAppearance(context, R.style.Theme_SegmentedControlTextAppearance);
        rightSegmentButton.setId(rightSegmentId);
        LinearLayout.LayoutParams rparams =
          new LinearLayout.LayoutParams(segmentDim, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightSegmentButton.setLayoutParams(rparams);

        hasRightView = true;
      }
    }

    // When only one side has a view, an invisible copy of it is placed on the other side so the
    // centre view stays centred; invisible views still take up their width.
    if (hasLeftView && hasRightView) {
      View leftButtonView = null;
      if (leftImageButton != null) {
        leftButtonView = leftImageButton;
      } else if (leftButton != null) {
        leftButtonView = leftButton;
      }
      if (rightImageButton != null) {
        setTitleLayout(layout, leftButtonView, imageTextView, rightImageButton);
      } else if (rightButton != null) {
        setTitleLayout(layout, leftButtonView, imageTextView, rightButton);
      } else if (leftSegmentButton != null) {
        setTitleLayout(layout, leftButtonView, imageTextView, leftSegmentButton, rightSegmentButton);
      }
    } else if (hasLeftView) {
      if (leftImageButton != null) {
        // The placeholder loads the same image, so it matches the visible button's width.
        setTitleLayout(layout,
                       leftImageButton,
                       imageTextView,
                       getInvisibleImageButton(AppImage.getImageWithPath(block.getLeftButtonImage())));
      } else if (leftButton != null) {
        // The placeholder uses the block's left text and the same background to match the button's
        // size.
        setTitleLayout(layout, leftButton, imageTextView, getInvisibleButton(block.getLeftButtonText()));
      }
    } else if (hasRightView) {
      if (rightImageButton != null) {
        setTitleLayout(layout,
                       getInvisibleImageButton(AppImage.getImageWithPath(block.getRightButtonImage())),
                       imageTextView,
                       rightImageButton);
      } else if (rightButton != null) {
        setTitleLayout(layout, getInvisibleButton(block.getRightButtonText()), imageTextView, rightButton);
      } else if (leftSegmentButton != null) {
        // A spacer with a scaled width of 70 balances the two 35-wide arrows on the right.
        View view = new View(context);
        int size = AppResource.getInstance().getScaledDimension(70);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT));
        setTitleLayout(layout, view, imageTextView, leftSegmentButton, rightSegmentButton);
      }
    } else {
      // With no buttons, only the centre view is added, filling the bar.
      setTitleLayout(layout, null, imageTextView, null);
    }

    // Fills text and arrow states now that the views exist.
    updateUiData();
    
    // Touches that reach the bar itself count toward opening the choices dialog.
    layout.setOnTouchListener(logTouchListener);
    return layout;
  }

  private View getInvisibleImageButton(Bitmap bitmap) {
    // INVISIBLE keeps the measured size, so this reserves the same room as a visible ImageButton
    // with the same bitmap and zero padding.
    ImageButton imageButton = new ImageButton(mContext);
    imageButton.setPadding(0, 0, 0, 0);
    imageButton.setVisibility(View.INVISIBLE);
    imageButton.setImageBitmap(bitmap);
    return imageButton;
  }

  private View getInvisibleButton(String buttonText) {
    Button button = new Button(mContext);
    button.setVisibility(View.INVISIBLE);
    button.setBackgroundResource(android.R.drawable.btn_default_small);
    button.setText(buttonText);
    return button;
  }

  /**
   * Overload for layouts without a second right view.
   */
  private void setTitleLayout(LinearLayout layout, View leftButtonView, View titleView, View rightButtonView) {
    setTitleLayout(layout, leftButtonView, titleView, rightButtonView, null);
  }

  private void setTitleLayout(LinearLayout layout,
                              View leftButtonView,
                              View titleView,
                              View rightButtonView,
                              View rightButtonView2) {
    // Views are added left to right in argument order; null side views are skipped.
    if (leftButtonView != null) {
      layout.addView(leftButtonView);
    }
    // Weight 1 gives the centre view all the width left after the buttons. A plain spacer takes
    // that role when there is no title view, so the buttons are still pushed to the edges.
    LayoutParams blp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
    if (titleView != null) {
      layout.addView(titleView, blp);
    } else {
      View spacer = new View(mContext);
      layout.addView(spacer, blp);
    }
    if (rightButtonView != null) {
      layout.addView(rightButtonView);
    }
    if (rightButtonView2 != null) {
      layout.addView(rightButtonView2);
    }

  }

  private TextView setTextView(Context context, FontSpec fontSpec, String text, int style) {
    TextView textView = new TextView(context);
    textView.setText(text);
    
    // Single line with a marquee that repeats without limit (-1). setSelected(true) is needed
    // because Android scrolls a marquee only on a selected or focused view.
    textView.setSingleLine();
    textView.setEllipsize(TruncateAt.MARQUEE);
    textView.setMarqueeRepeatLimit(-1);
    textView.setSelected(true);
    textView.setGravity(Gravity.CENTER);
    textView.setPadding(0,0,0,0);

    // A font spec from the block overrides the default style.
    if ( fontSpec != null){
      textView.setTextSize(fontSpec.getPointSize());
      textView.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
      
      // A colour of 0 in the font spec is treated as unset and replaced by white.
      textView.setTextColor(fontSpec.getColor() != 0 ? fontSpec.getColor(): Color.WHITE);
    } else {
      // Use default style
      textView.setTextAppearance(context, style);
    }
    return textView;
  }

}
