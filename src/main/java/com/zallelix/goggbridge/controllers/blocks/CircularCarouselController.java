/*
 * Shows a block's query results as images in a circular carousel, with an optional caption text
 * that follows the selected item. getViewLayout inflates the layout and wires the listeners.
 * refreshView walks every result row to collect image paths and captions, then hands the images to
 * the carousel. Selecting or tapping an item moves the shared result cursor to that row, and a tap
 * also sends "tap" to the block.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.CircularCarouselBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.other.circularcarousel.Carousel;
import com.zallelix.goggbridge.other.circularcarousel.CarouselAdapter;

import java.util.ArrayList;
import java.util.List;

public class CircularCarouselController extends BlockViewController {

    private View mLayout;
    private TextView mText;
    /**
     * Caption for each carousel position, filled by refreshView only when the caption view exists.
     */
    private List<String> mCaptions;
	private Carousel mCarousel;
    private QueryResults mQueryResults;

    public CircularCarouselController(Block block) {
        super(block);
    }

    @Override
    public CircularCarouselBlock getBlock() {
        return (CircularCarouselBlock) super.getBlock();
    }

	@Override
    public View getViewLayout(AppViewControllerActivity context) {
    	
    	mLayout = LayoutInflater.from(context).inflate(R.layout.circularcarousel, null);

    	setLayoutBackground(context, mLayout, block);

        if (getBlock().hasCaption()) {
            mText = (TextView) mLayout.findViewById(R.id.text);
            mText.setVisibility(View.VISIBLE);

            FontSpec fontSpec = getBlock().getCaptionFontSpec();
            if (fontSpec != null) {
                mText.setTextSize(fontSpec.getPointSize());
                mText.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
                // A font colour of 0 is treated as unset and shown as white.
                mText.setTextColor((fontSpec.getColor() == 0) ? Color.WHITE : fontSpec.getColor());
            } else {
                mText.setTextAppearance(context, R.style.Theme_TitleBarTitleTextAppearance);
            }
        }
    	
    	mCarousel = (Carousel) mLayout.findViewById(R.id.carousel_circular);
    	mCarousel.setCallbackDuringFling(false);
    	mCarousel.setGravity(Gravity.TOP);
    	
    	mCarousel.setOnItemClickListener(new CarouselAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(CarouselAdapter<?> parent, View view, int position, long id) {
				if (mQueryResults != null) {
					mQueryResults.setCursorIndex(position);
					block.handleEvent(mContext, "tap", view);
				}
			}
		});
    	mCarousel.setOnItemSelectedListener(new CarouselAdapter.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(CarouselAdapter<?> parent) {
			}
			@Override
			public void onItemSelected(CarouselAdapter<?> parent, View view, int position, long id) {
				// mCaptions is only filled when mText exists, so this check also keeps the lookup
				// from running when there are no captions.
				if (mText != null) {
					mText.setText(mCaptions.get(position));
				}
				if (mQueryResults != null) {
					mQueryResults.setCursorIndex(position);
				}
			}
		});

    	
    	return mLayout;
    }

    @Override
    public void refreshView() {
    	
    	// Built fresh on every refresh, so the carousel receives the full list each time.
    	List<String> mImages = null;
    	
    	CircularCarouselBlock block = getBlock(); 
    	
    	QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(block.getDataSource());
		if (queryMgr != null) {
			mQueryResults = queryMgr.getCurrentQueryResults();
			// With no manager or no results, the carousel keeps whatever images it last had.
			if (mQueryResults != null) {
				int count = mQueryResults.getCount();
				if (mText != null) {
					mText .setText(block.getCaption());
					if (mCaptions == null) {
						mCaptions = new ArrayList<String>();
					}
					mCaptions.clear();
				}
				if (mImages == null) {
					mImages = new ArrayList<String>();
				}
				// The loop reads the block's image and caption with the cursor on each row in
				// turn, then puts the cursor back where it was, so the walk leaves the current row
				// unchanged.
				int prevCursor = mQueryResults.getCursorIndex();
				for (int index = 0; index < count; index++) {
					mQueryResults.setCursorIndex(index);
					mImages.add(block.getImage());
					if (mCaptions != null) {
						mCaptions.add(block.getCaption());
					}
				}
				mQueryResults.setCursorIndex(prevCursor);
				mCarousel.updateImages(mImages, block.getImageHeight());
			}
		}
    }
}
