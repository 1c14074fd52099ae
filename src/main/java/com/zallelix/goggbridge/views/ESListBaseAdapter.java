/*
 * Binds list rows to either a list of strings or a query result set, building one horizontal row
 * view per recycled cell. The inner config class works out row height, image size and margins
 * once, from the list block's settings, when the adapter is built. Each cell builds its child
 * views once in its constructor, based on the adapter's data source and the block. It then refills
 * them in updateDisplay for every position the list asks for. The shared text width used to cut
 * long text is measured by the first cell built and reused by all later cells.
 */
package com.zallelix.goggbridge.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.ListBlockBase;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

public class ESListBaseAdapter extends BaseAdapter
{
    /**
     * Exactly one of mItems and mQueryResults is the data source; whenever mItems is non-null it
     * takes precedence in every lookup.
     */
    private ArrayList< String > mItems;
    private QueryResults mQueryResults;
    private ListBlockBase mBlock;
    /**
     * Column read from the current query row to fill each header; when null, rows fall back to the
     * block's fixed headline.
     */
    private String mHeadlineColumn;
    private AppViewControllerActivity mContext;
    /**
     * Layout sizes shared by every cell; cells read it while building, so it must be set before
     * the first getView.
     */
    private ListBaseCellConfig mConfig;
    /**
     * Starts at -1 and is filled in once by the first cell's createUI; later cells skip the width
     * sum and reuse it.
     */
    private int mTextWidth = -1;
    protected GradientDrawable mFocusColor;

    protected GradientDrawable mSelectedColor;

    /**
     * Sets mBlock first because every ListBaseCellConfig constructor reads mBlock from this outer
     * instance.
     */
    private ESListBaseAdapter(AppViewControllerActivity context, ListBlockBase block) {
        mContext = context;
        mBlock = block;

        mFocusColor = AppImage.getFocusColorDrawable();
        mSelectedColor = AppImage.getSelectedColorDrawable(); 
    }

    /**
     * String items show only a headline, so the single-line config leaves the subheading height at
     * zero.
     */
    public ESListBaseAdapter(AppViewControllerActivity context, ListBlockBase block, ArrayList< String > items) {
        this(context, block);
        mItems = items;
        mConfig = new ListBaseCellConfig(true);
    }

    /**
     * Two-line config: row height makes room for both headline and subheading.
     */
    public ESListBaseAdapter(AppViewControllerActivity context, ListBlockBase block, QueryResults queryResults) {
        this(context, block);
        mQueryResults = queryResults;
        mConfig = new ListBaseCellConfig();
    }

    /**
     * Replaces the two-line config made by the chained constructor with a single-line one, and
     * uses the block's general font spec for the headline instead of its headline font spec.
     */
    public ESListBaseAdapter(AppViewControllerActivity context, ListBlockBase block, QueryResults queryResults, String headlineColumn) {
        this(context, block, queryResults);
        mHeadlineColumn = headlineColumn;
        mConfig = new ListBaseCellConfig(true);
        mConfig.setHeadlineFontSpec(block.getFontSpec());
    }

    @Override
    public int getCount() {
        // With mItems null, mQueryResults must be non-null or this throws.
        return mItems != null ? mItems.size() : mQueryResults.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mItems != null ? mItems.get(position) : mQueryResults.getRowAtIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rebuilding a ListBaseCell is costly, so a recycled view is reused and only its contents are
     * rewritten.
     */
    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        ListBaseCell listCell;
        if (currentView == null) {
            listCell = new ListBaseCell();
        }
        else {
            // Assumes every recycled view came from this adapter; any other view type fails this
            // cast.
            listCell = (ListBaseCell) currentView;
        }
        // Must run for reused cells too, since their text and images still belong to an earlier
        // position.
        listCell.updateDisplay(position);
        return listCell;
    }

    /**
     * Does not rebuild mConfig; cells built while mHeadlineColumn was null and no other header
     * source applied have no header view, so they show no headline from the new column.
     */
    public void refresh(QueryResults queryResults, String headlineColumn) {
        refresh(queryResults);
        mHeadlineColumn = headlineColumn;
    }

    /**
     * Only replaces the stored results; nothing here notifies the list's observers of the change.
     */
    public void refresh(QueryResults queryResults) {
        mQueryResults = queryResults;
    }

    /**
     * Non-static, so it reads the enclosing adapter's mBlock; all sizes are in the same units the
     * block reports.
     */
    private class ListBaseCellConfig
    {

        private boolean mHasDisclosureIndicator;
        private String mDisclosureIndicatorImage;
        private FontSpec mHeadlineFontSpec;
        private FontSpec mSubHeadlineFontSpec;

        private int mCellHeight;
        private int mImageHeight;
        private int mImageMarginHeight;
        private int mImageMarginWidth;
        private int mHeadlineHeight;
        private int mSubHeadHeight;

        private int mLeftImageWidth;
        private int mRightImageWidth;
        private ListBlockBase listBlock;

        public ListBaseCellConfig() {
            this(false);
        }

        /**
         * isSingleLine true leaves mSubHeadHeight at zero, so the row height leaves out the
         * subheading.
         */
        public ListBaseCellConfig(boolean isSingleLine) {
            listBlock = mBlock;
            mHasDisclosureIndicator = listBlock.hasDisclosureIndicators();
            mDisclosureIndicatorImage = listBlock.getDisclosureIndicatorImage();
            mHeadlineFontSpec = listBlock.getHeadlineFontSpec();
            mSubHeadlineFontSpec = listBlock.getSubHeadFontSpec();

            boolean hasImages = listBlock.hasLeftImages() || listBlock.hasRightImages();
            mCellHeight = listBlock.getListItemHeight();
            mImageHeight =hasImages? listBlock.getImageHeight():0;
            mImageMarginHeight = hasImages? listBlock.getImageMargin():0;
            // Taken before the height adjustments below, so the horizontal margin keeps the
            // block's value even when the vertical margin is recomputed.
            mImageMarginWidth = mImageMarginHeight;

            // calculate min height and image dimensions, margins
            mHeadlineHeight = Util.calculateFontHeight(mHeadlineFontSpec) * listBlock.getHeadlineMaximumLines();
            // Height of the subheading area: font height times its maximum line count.
            if (!isSingleLine) {
                mSubHeadHeight = Util.calculateFontHeight(mSubHeadlineFontSpec)* listBlock.getSubHeadMaximumLines();
            }

            // A non-zero block height is kept as is and the image is fitted into it; otherwise the
            // height is derived from the text.
            if (mCellHeight != 0) {
                if (hasImages) {
                    if (mImageHeight != 0) {// user has specified image height
                        // and cell height, we customize image height/margin
                        if (mCellHeight < mImageHeight + (mImageMarginHeight * 2)) {
                            // Cell 60, image 50, margin 10: 60 < 70, and the image stays min(60,
                            // 50) = 50.
                            mImageHeight = Math.min(mCellHeight, mImageHeight);
                        }
                        // Continuing: margin becomes (60 - 50) / 2 = 5, centering the image
                        // vertically.
                        mImageMarginHeight = (mCellHeight - mImageHeight) / 2;
                    }
                    else { // image height not specified, but cell height
                        // specified
                        mImageHeight = mCellHeight - (mImageMarginHeight * 2);
                    }
                }
            }
            else {// cell height not explicitly specified, calculate it
                // Headline font 20 with 2 lines and subheading 15 with 1 line gives 40 + 15 + 12 =
                // 67.
                mCellHeight = mHeadlineHeight + mSubHeadHeight + 12;
                if (hasImages) {

                    if (mImageHeight != 0) { // user has specified image height,
                        // check if it fits
                        if (mCellHeight < mImageHeight + (mImageMarginHeight * 2)) {
                            // With image 80 and margin 5, 67 < 90, so the row grows to 90 to fit
                            // the image.
                            mCellHeight = mImageHeight + (mImageMarginHeight * 2);
                        }
                        else {
                            // Image 50 with margin 5 fits in 67, so the margin becomes (67 - 50) /
                            // 2 = 8.
                            mImageMarginHeight = (mCellHeight - mImageHeight) / 2;
                        }
                    }
                    else {
                        // Derived row 67 with margin 5 gives an image of 67 - 10 = 57.
                        mImageHeight = mCellHeight - (mImageMarginHeight * 2);
                    }
                }
            }

            if (listBlock.hasLeftImages()) {
                // A zero block width makes the image square, using the computed image height.
                mLeftImageWidth = listBlock.getLeftImageWidth() != 0 ? listBlock.getLeftImageWidth() : mImageHeight;
            }
            if (listBlock.hasRightImages()) {
                mRightImageWidth = listBlock.getRightImageWidth() != 0 ? listBlock.getRightImageWidth() : mImageHeight;
            }

        }

        public int getCellHeight() {
            return mCellHeight;
        }

        public void setCellHeight(int cellHeight) {
            this.mCellHeight = cellHeight;
        }

        public int getImageHeight() {
            return mImageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this.mImageHeight = imageHeight;
        }

        public int getLeftImageWidth() {
            return mLeftImageWidth;
        }

        public void setLeftImageWidth(int imageWidth) {
            this.mLeftImageWidth = imageWidth;
        }

        public int getRightImageWidth() {
            return mRightImageWidth;
        }

        public void setRightImageWidth(int rightImageWidth) {
            this.mRightImageWidth = rightImageWidth;
        }

        public int getImageMarginHeight() {
            return mImageMarginHeight;
        }

        public void setImageMarginHeight(int imageMarginHeight) {
            this.mImageMarginHeight = imageMarginHeight;
        }

        public int getImageMarginWidth() {
            return mImageMarginWidth;
        }

        public void setImageMarginWidth(int imageMarginWidth) {
            this.mImageMarginWidth = imageMarginWidth;
        }

        public int getHeadlineHeight() {
            return mHeadlineHeight;
        }

        public void setHeadlineHeight(int headlineHeight) {
            this.mHeadlineHeight = headlineHeight;
        }

        public int getSubHeadHeight() {
            return mSubHeadHeight;
        }

        public void setSubHeadHeight(int subHeadHeight) {
            this.mSubHeadHeight = subHeadHeight;
        }

        public boolean hasDisclosureIndicator() {
            return mHasDisclosureIndicator;
        }

        public void setHasDisclosureIndicator(boolean hasDisclosureIndicator) {
            this.mHasDisclosureIndicator = hasDisclosureIndicator;
        }

        public String getDisclosureIndicatorImage() {
            return mDisclosureIndicatorImage;
        }

        public void setDisclosureIndicatorImage(String disclosureIndicatorImage) {
            this.mDisclosureIndicatorImage = disclosureIndicatorImage;
        }

        public FontSpec getHeadlineFontSpec() {
            return mHeadlineFontSpec;
        }

        public void setHeadlineFontSpec(FontSpec headlineFontSpec) {
            this.mHeadlineFontSpec = headlineFontSpec;
        }

        public FontSpec getSubHeadlineFontSpec() {
            return mSubHeadlineFontSpec;
        }

        public void setSubHeadlineFontSpec(FontSpec subHeadlineFontSpec) {
            this.mSubHeadlineFontSpec = subHeadlineFontSpec;
        }
    }

    /**
     * Row view reused by getView; its children are built once and only their contents change per
     * position.
     */
    public class ListBaseCell extends LinearLayout
    {

        private ESImageView mLeftImage;
        private ESImageView mRightImage;
        private TextView mHeader;
        private TextView mSubHeader;

        public ListBaseCell() {
            super(ESListBaseAdapter.this.mContext);
            this.setPadding(2, 0, 2, 0);
            this.setOrientation(HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);
            // State-list background so focus and selection show the adapter's two color drawables.
            this.setBackgroundDrawable(AppImage.getStateListDrawableForList(mFocusColor, mSelectedColor));
            createUI();
        }

        /**
         * Adds children left to right: left image, text column, right image, then the disclosure
         * indicator; while mTextWidth is unset it also adds up their widths.
         */
        private void createUI() {
            // Sum of non-text widths in this row, used only when this cell is the one to set
            // mTextWidth.
            int tmpTextWidth = -1;
            ListBaseCellConfig config = mConfig;
            FontSpec headlineFontSpec = config.getHeadlineFontSpec();
            FontSpec subHeadlineFontSpec = config.getSubHeadlineFontSpec();

            if (mBlock.hasLeftImages()) {
                mLeftImage = new ESImageView(mContext);
                mLeftImage.setCustomWidth(config.getLeftImageWidth());
                mLeftImage.setCustomHeight(config.getCellHeight());

                // Uses the block's placeholder image while loading when one is set; otherwise
                // passes null.
                if(mBlock.getPlaceHolderImage().length()>0){
                    mLeftImage.setLoadingImagePath(mBlock.getPlaceHolderImage(), "scale", null);
                }else{
                    mLeftImage.setLoadingImagePath(null, "scale", null);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(config.getLeftImageWidth(), config
                        .getImageHeight());
                lp.setMargins(config.getImageMarginWidth(), config.getImageMarginHeight(), config
                        .getImageMarginWidth(), config.getImageMarginHeight());
                addView(mLeftImage, lp);
                if (mTextWidth == -1) {
                    // Left image 40 with margin 5 gives 40 + 2*5 = 50.
                    tmpTextWidth = config.getLeftImageWidth() + (config.getImageMarginWidth() * 2);
                }
            }

            // A header is made for string items, a headline column, or a fixed non-empty block
            // headline. If this check and the subheading check both fail, no text view is added
            // below.
            if (mItems != null || mHeadlineColumn != null || mBlock.getHeadline().length() > 0) {
                mHeader = new TextView(mContext);
                int maxNoOfLines = mBlock.getHeadlineMaximumLines();
                // One line or fewer: single line ending in an ellipsis. Exactly two: the view
                // ellipsizes. More than two: no view ellipsis; updateDisplay shortens the text
                // itself.
                if (maxNoOfLines < 2) {
                    mHeader.setSingleLine();
                    mHeader.setEllipsize(TextUtils.TruncateAt.END);
                }
                else {
                    mHeader.setMaxLines(maxNoOfLines);
                    if (maxNoOfLines == 2) {
                        mHeader.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else {
                        mHeader.setEllipsize(null);
                    }
                    
                }
                
                if (headlineFontSpec != null) {
                    mHeader.setTextSize(headlineFontSpec.getPointSize());
                    mHeader.setTypeface(headlineFontSpec.getTypeface(), headlineFontSpec.getStyle());
                    // A font color of 0 is taken as unset and replaced by white.
                    mHeader.setTextColor(headlineFontSpec.getColor() == 0 ? Color.WHITE: headlineFontSpec.getColor());
                }
                else {
                    // With no font spec, the headline uses the default list text style.
                    mHeader.setTextAppearance(mContext, R.style.Theme_ListBlockDefault);
                }

            }
            // A subheading view is made only when the block has non-empty subheading text; the
            // same text is shown on every row.
            if (mBlock.getSubHead().length() > 0) {
                mSubHeader = new TextView(mContext);
                int maxNoOfLines = mBlock.getSubHeadMaximumLines();
                if (maxNoOfLines < 2) {
                    mSubHeader.setSingleLine();
                    mSubHeader.setEllipsize(TextUtils.TruncateAt.END);
                }
                else {
                    mSubHeader.setMaxLines(maxNoOfLines);
                    if (maxNoOfLines == 2) {
                        mSubHeader.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else {
                        mSubHeader.setEllipsize(null);
                    }
                    
                }

                if (subHeadlineFontSpec != null) {
                    mSubHeader.setTextSize(subHeadlineFontSpec.getPointSize());
                    mSubHeader.setTypeface(subHeadlineFontSpec.getTypeface(), subHeadlineFontSpec.getStyle());
                    mSubHeader.setTextColor(subHeadlineFontSpec.getColor() == 0 ? Color.WHITE: subHeadlineFontSpec
                            .getColor());

                }
                else {
                    mSubHeader.setTextAppearance(mContext, R.style.Theme_ListBlockDefault);
                }
            }
            // Width 0 with weight 1 lets the text take all space left after the images and
            // indicator, at the full cell height.
            if (mHeader != null && mSubHeader != null) {
                LinearLayout headlineLayout = new LinearLayout(mContext);
                headlineLayout.setOrientation(VERTICAL);
                headlineLayout.setGravity(Gravity.CENTER_VERTICAL);
                headlineLayout.addView(mHeader, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                headlineLayout.addView(mSubHeader, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                // Both views are stacked in a vertical layout so the headline sits above the
                // subheading.
                addView(headlineLayout, new LinearLayout.LayoutParams(0, config.mCellHeight, 1f));
            }
            else if (mHeader != null) {
                mHeader.setGravity(Gravity.CENTER_VERTICAL);
                addView(mHeader, new LinearLayout.LayoutParams(0, config.mCellHeight, 1f));

            }
            else if (mSubHeader != null) {
                mSubHeader.setGravity(Gravity.CENTER_VERTICAL);
                addView(mSubHeader, new LinearLayout.LayoutParams(0, config.mCellHeight, 1f));
            }

            if (mBlock.hasRightImages()) {
                mRightImage = new ESImageView(mContext);
                mRightImage.setCustomWidth(config.getRightImageWidth());
                mRightImage.setCustomHeight(config.getCellHeight());
                // Unlike the left image, the right image never gets a placeholder path.
                mRightImage.setLoadingImagePath(null, "scale", null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(config.getRightImageWidth(), config
                        .getImageHeight());
                lp.setMargins(config.getImageMarginWidth(), config.getImageMarginHeight(), config
                        .getImageMarginWidth(), config.getImageMarginHeight());
                addView(mRightImage, lp);

                if (mTextWidth == -1) {
                    // Adds to the left-image sum, e.g. 50 + (40 + 2*5) = 100.
                    tmpTextWidth += config.getRightImageWidth() + (config.getImageMarginWidth() * 2);
                }
            }
            if (config.hasDisclosureIndicator()) { // show disclosure indicators

                if (config.getDisclosureIndicatorImage().length() > 0) { // custom image
                    // Wider right padding when a custom indicator image is shown.
                    setPadding(2, 0, 8, 0);
                    ESImageView view = new ESImageView(ESListBaseAdapter.this.mContext, mBlock.getDisclosureIndicatorImage(), "scale",
                            null);
                    addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    if (mTextWidth == -1) {
                        // A fixed 45 is counted for a custom indicator and 20 for the default one.
                        tmpTextWidth += 45;
                    }
                }
                else {
                    Util.setDisclosureIndicator(mContext, this);
                    if (mTextWidth == -1) {
                        tmpTextWidth += 20;
                    }
                }
            }
            
            if (mTextWidth == -1) {
                // Screen 480 with sum 120 (images 100 plus default indicator 20) gives 480 - 120 -
                // 5 = 355.
                mTextWidth = AppResource.getInstance().getWidth() - tmpTextWidth - 5;
            }

        }

        /**
         * Fills this cell's views for one position; views not created in createUI are skipped.
         */
        public void updateDisplay(int position) {
            if (mQueryResults != null) {
                // Moves the shared cursor first, because getCurrentRow below reads the row at that
                // cursor.
                mQueryResults.setCursorIndex(position);
            }
            if (mHeader != null) {
                String title = null;
                if (mItems != null) {
                    title = mItems.get(position);
                }
                else if (mHeadlineColumn != null) {
                    // Reads the current row's value for the headline column.
                    title = mQueryResults.getCurrentRow().getObjectForKey(mHeadlineColumn);
                }
                else {
                    title = mBlock.getHeadline();

                }
                int maxNoOfLines = mBlock.getHeadlineMaximumLines();
                if (maxNoOfLines > 2) {
                    // Over two lines the view does not ellipsize, so the text is cut here to fit
                    // maxNoOfLines lines at mTextWidth.
                    title = Util.getEllipsizeString(mConfig.getHeadlineFontSpec(), title, maxNoOfLines, mTextWidth);
                }

                mHeader.setText(title);
            }

            if (mSubHeader != null) {
                String subHeading = mBlock.getSubHead();
                int maxNoOfLines = mBlock.getSubHeadMaximumLines();
                if(maxNoOfLines>2){
                    subHeading = Util.getEllipsizeString(mConfig.getSubHeadlineFontSpec(), subHeading, maxNoOfLines, mTextWidth);
                }
                mSubHeader.setText(subHeading);
            }

            if (mLeftImage != null) {
                // The image path comes from the block, so every row shows the same left image.
                String test = mBlock.getLeftImage();
                if (test.length() > 0) {
                    mLeftImage.setLevel(1);
                    mLeftImage.setImagePathAndDisplay(test, "scale", null);
                }else{
                    // An empty path clears the tag and sets level 1 instead of loading an image.
                    mLeftImage.setTag("");
                    mLeftImage.setLevel(1);
                }
            }
            if (mRightImage != null) {
                String test = mBlock.getRightImage();
                if (test.length() > 0) {
                    mRightImage.setLevel(1);
                    mRightImage.setImagePathAndDisplay(test, "scale", null);
                }else{
                    mRightImage.setTag("");
                    // An empty right image path sets level 2, not the level 1 used for the left
                    // image.
                    mRightImage.setLevel(2);
                }
            }

        }

    }

}
