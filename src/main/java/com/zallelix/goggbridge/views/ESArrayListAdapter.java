/*
 * Adapts a subclass-supplied list into text-list rows, one ArrayListCell per row. The subclass
 * provides the items, label text, optional left and right image paths, settings, font and
 * disclosure options. The block constructor sizes the cells through ListCellConfig and builds
 * focused and selected backgrounds from the block's row image. getView inflates and initialises a
 * cell only when no recycled view is passed in, and refreshes the cell's content on every call.
 */
package com.zallelix.goggbridge.views;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.models.blocks.TextListBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.models.other.settings.TextListSetting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;

import java.util.List;

public abstract class ESArrayListAdapter extends BaseAdapter {
    private FontSpec mFontSpec;
    private AppViewControllerActivity mContext;
    protected BitmapDrawable mRowBackgroundSelectedDrawable;
    protected BitmapDrawable mRowBackgroundFocusDrawable;
    protected String mRowBackgroundImg;
    protected TextListBlock mBlock;
    protected ListCellConfig mConfig;
    protected GradientDrawable mSelectedColor;
    protected GradientDrawable mFocusColor;

    /**
     * getSettings() must return a non-null list before ListCellConfig is built, because its
     * constructor calls size() on the result.
     */
    public ESArrayListAdapter(AppViewControllerActivity context, TextListBlock block) {
        this(context);
        mBlock = block;
        mConfig = new ListCellConfig(block);
        // The focused and selected variants are colour-filtered copies of the row image, made once
        // per adapter. If the image cannot be loaded, both stay null and setRowBackground falls
        // back to colour drawables.
        if(mRowBackgroundFocusDrawable==null){
            mRowBackgroundImg = block.getRowBackgroundImage();
            Bitmap img = AppImage.getImageWithPath(mRowBackgroundImg);
            if(img!=null) {
                mRowBackgroundFocusDrawable = new BitmapDrawable(mContext.getResources(), AppImage.getColorFilteredFocusBitmap(img));
                mRowBackgroundSelectedDrawable = new BitmapDrawable(mContext.getResources(), AppImage.getColorFilteredSelectedBitmap(img));
            }
        }
    }

    public ESArrayListAdapter(AppViewControllerActivity context) {
        mContext = context;
        // The font spec is read once here and passed to every cell that gets inflated.
        mFontSpec = getFontSpec();
    }

    @Override
    public int getCount() {
        return getList().size();
    }

    @Override
    public Object getItem(int position) {
        return getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ArrayListCell arrayCell;
        // A recycled view keeps the initUI setup and background from its first use, including the
        // position it was created for. Only updateDisplay runs again for the new position.
        if (convertView == null) {

            arrayCell = (ArrayListCell) LayoutInflater.from(mContext).inflate(R.layout.textlist_layout, null);
            arrayCell.initUI(getSettings(), mConfig, mFontSpec, hasDisclosureIndicators(), getDisclosureIndicatorImage(), getMaxLines(), position);
            setRowBackground((ViewGroup) arrayCell);
        } else {
            arrayCell = (ArrayListCell) convertView;

        }
        arrayCell.updateDisplay(getLeftImg(position), getLabelText(position), getRightImg(position), position);
        return arrayCell;
    }
    /**
     * Builds a pressed, focused and normal StateListDrawable for a new cell, using bitmap
     * backgrounds when a row image is available and colour drawables otherwise.
     */
    private void setRowBackground(ViewGroup arrayCell){


        if(mRowBackgroundFocusDrawable!=null && mRowBackgroundImg!=null){
            // The base bitmap is reloaded from its path for each inflated cell, while the focus
            // and selected drawables are shared across all cells.
            Bitmap img = AppImage.getImageWithPath(mRowBackgroundImg);
            StateListDrawable stateListDrawable = AppImage.getStateListDrawableNoRecycleImage(mContext, new BitmapDrawable(mContext.getResources(), img), mRowBackgroundFocusDrawable, mRowBackgroundSelectedDrawable);
            arrayCell.setBackgroundDrawable(stateListDrawable);
        } else{
            // The colour drawables are created on first use and then reused by every later cell.
            if(mFocusColor == null) {
                mFocusColor = AppImage.getFocusColorDrawable();
            }

            if(mSelectedColor == null){
                mSelectedColor = AppImage.getSelectedColorDrawable();
            }

            StateListDrawable stateListDrawable = AppImage.getStateListDrawableForList(mFocusColor, mSelectedColor);
            arrayCell.setBackgroundDrawable(stateListDrawable);
        }
    }

    /**
     * Backs getCount and getItem, so each position must be a valid index into this list.
     */
    protected abstract List getList();


    protected abstract boolean hasDisclosureIndicators();
    protected abstract String getDisclosureIndicatorImage();
    protected abstract FontSpec getFontSpec();

    protected String getLeftImg(int position){
        return null;
    }

    protected String getRightImg(int position){
        return null;
    }

    protected abstract String getLabelText(int position);

    protected List<Setting> getSettings() {
        return null;
    }

    /**
     * The default of 0 is passed unchanged to initUI as the line limit.
     */
    protected int getMaxLines(){
        return 0;
    }


    /**
     * Works out cell height, image height, image widths and margins from the block, taking the
     * first setting's images as typical of every row.
     */
    protected class ListCellConfig{
        private int mCellHeight;
        private int mImageHeight;
        private int mLeftImageWidth;
        private int mRightImageWidth;
        private int mImageMarginHeight;
        private int mImageMarginWidth;
        private boolean mHasDisclosureIndicator;
        private String mDisclosureIndicatorImage;
        private int mInterItemHeight;

        public ListCellConfig(TextListBlock block){
            boolean hasImages = false;
            mHasDisclosureIndicator = block.hasDisclosureIndicators();
            mDisclosureIndicatorImage = block.getDisclosureIndicatorImage();
            List<Setting> items = getSettings();
            TextListSetting item = null;
            // Only the first setting is checked. If it has no left or right image, the image
            // height and margin are 0, and so are the image widths.
            if(items.size()>0){
                item = (TextListSetting)items.get(0);
                hasImages = !TextUtils.isEmpty(item.getLeftImage()) || !TextUtils.isEmpty(item.getRightImage());

            }
            mCellHeight = getCellHeightWithBlock(block);
            mInterItemHeight = block.getInterItemHeight();
            mImageHeight = hasImages ? block.getImageHeight() : 0;
            mImageMarginHeight = hasImages ? block.getImageMargin() : 0;
            // The width margin copies the block's margin before the height margin is adjusted
            // below, so it keeps the block value.
            mImageMarginWidth = mImageMarginHeight;

            // With no cell height, the cell grows to fit the image: image 30 and margin 8 give a
            // cell of 30 + 2 × 8 = 46.
            if(mCellHeight == 0){
                if(hasImages){
                    if(mImageHeight!=0){
                        if (mCellHeight < (mImageHeight + mImageMarginHeight * 2)){
                            mCellHeight = (mImageHeight + mImageMarginHeight * 2);
                        }else{
                            mImageMarginHeight = (mCellHeight - mImageHeight)/2;
                        }
                    }else{
                        mImageHeight = mCellHeight - mImageMarginHeight * 2;
                    }
                }
            }else{
                if(hasImages){
                    // With a fixed cell height, the image is capped at the cell height and the
                    // margin is then recentred. For example, cell 40, image 30 and margin 8 give a
                    // margin of (40 − 30) / 2 = 5. If the image height is 0, it becomes the cell
                    // height minus both margins: 40 − 16 = 24.
                    if(mImageHeight!=0){
                        if (mCellHeight < (mImageHeight + mImageMarginHeight * 2)){
                            mImageHeight = Math.min(mCellHeight, mImageHeight);
                        }
                        mImageMarginHeight = (mCellHeight - mImageHeight)/2;
                    }else{
                        mImageHeight = mCellHeight - mImageMarginHeight * 2;
                    }
                }
            }

            if(item!=null && !TextUtils.isEmpty(item.getLeftImage())){
                // A width of 0 on the block makes the image square, using the computed image
                // height.
                mLeftImageWidth = block.getLeftImageWidth()!=0? block.getLeftImageWidth():mImageHeight;
            }
            if(item!=null && !TextUtils.isEmpty(item.getRightImage())){
                mRightImageWidth = block.getRightImageWidth()!=0? block.getRightImageWidth():mImageHeight;
            }
        }

        /**
         * Uses the block's row height when set. Otherwise it takes the font line height times the
         * block's maximum lines, scales it, and adds 4. For example, line height 16 and 2 lines
         * give scaled(32) + 4.
         */
        private int getCellHeightWithBlock(TextListBlock block){
            int defaultCellHeight = block.getRowHeight();
            if(defaultCellHeight==0){
                defaultCellHeight = AppResource.getInstance().getScaledDimension(Util.calculateFontHeight(block.getFontSpec()) * block.getMaxLines()) + 4;
            }
            return defaultCellHeight;
        }

        public int getCellHeight() {
            return mCellHeight;
        }

        public void setCellHeight(int mCellHeight) {
            this.mCellHeight = mCellHeight;
        }

        public int getImageHeight() {
            return mImageHeight;
        }

        public void setImageHeight(int mImageHeight) {
            this.mImageHeight = mImageHeight;
        }

        public int getLeftImageWidth() {
            return mLeftImageWidth;
        }

        public void setLeftImageWidth(int mImageWidth) {
            this.mLeftImageWidth = mImageWidth;
        }

        public int getRightImageWidth() {
            return mRightImageWidth;
        }

        public void setRightImageWidth(int mRightImageWidth) {
            this.mRightImageWidth = mRightImageWidth;
        }

        public int getImageMarginHeight() {
            return mImageMarginHeight;
        }

        public void setImageMarginHeight(int mImageMarginHeight) {
            this.mImageMarginHeight = mImageMarginHeight;
        }

        public int getImageMarginWidth() {
            return mImageMarginWidth;
        }

        public void setImageMarginWidth(int mImageMarginWidth) {
            this.mImageMarginWidth = mImageMarginWidth;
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

        public int getInterItemHeight() {
            return mInterItemHeight;
        }

        public void setInterItemHeight(int mInterItemHeight) {
            this.mInterItemHeight = mInterItemHeight;
        }
    }

}
