package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zallelix.goggbridge.AppResource;

/**
 * 
 * The PageIndicator is a view with dot(s), both white and grey, displayed in set of constraints.
 * The dot(s) represent pages. 1 white dot represents current page; grey dots represent other pages.
 * If the total number of dots is greater than the maximum number allowed in a set, dots will be grouped
 * in several sets. Also, arrows will appear on both ends of the set to indicate hidden previous/next set.
 * Arrows will be white if either a hidden previous or next set exists; arrows will be grey or not drawn if
 * there is no prev/next set.
 *
 */
public class PageIndicator extends View {
    private static int cellSize = AppResource.getInstance().getScaledDimension(14);
    private static int dotSize  = AppResource.getInstance().getScaledDimension(5);
    private static int arrowSize = AppResource.getInstance().getScaledDimension(5 * 2);
    
    private int totalDots;
    private int groupingRange;
    private int currentDotPos;
    private int maxNumOfDotsDisplayed;
    private boolean isEndCapOutline;
    
    private Paint dotPaint;
    private Paint dotPaintHighlight;
    private Paint arrowPaint;
    private Paint arrowPaintHighlight;
    
	public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PageIndicator(Context context) {
        super(context);
        initPaints();
    }
    
    public void setMaxNumOfDotsToDisplay(int maxNum) {
    	maxNumOfDotsDisplayed = maxNum;
    }
    
    public void setTotalDotCount(int count) {
    	totalDots = count;
    }
    
    public void setGroupingRange(int range) {
    	groupingRange = range;
    }
    
    public void setCurrentDotPosition(int position) {
    	currentDotPos = position;
    }
    
    public void setIsEndCapOutline(boolean isOutline) {
		isEndCapOutline = isOutline;
	}

     private final void initPaints() {
		// dot painting for regular dot
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.GRAY);
        
        // dot painting for highlighted dot
        dotPaintHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaintHighlight.setColor(Color.WHITE);
        
        // arrow painting for endcap setting
        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.GRAY);
        // This is a translucent grey, so inactive arrows look dimmer than the grey dots.
        arrowPaint.setAlpha(96);
        
        // arrow highlighted painting same as dot highlighted painting
        arrowPaintHighlight = dotPaintHighlight;
    }

    
    public void update() {
    	invalidate();
    }

    public void updatePageCount() {
		requestLayout();
		invalidate();
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // if there is no dot, no need to draw anything
        if (totalDots == 0) return;
        
        // x axis starting point for the first dot - nth dot will increment by 'cellSize'
        int x;
        
        // y axis of dot(s) is always at the center
        int y = getHeight() / 2;
        
        // current position and number of per page
        int currentPosition = currentDotPos;
        // Pages needed for the dots, rounded up: 23 dots with a range of 5 give 5 pages. A zero
        // groupingRange or maxNumOfDotsDisplayed makes the divisions below fail or give
        // meaningless counts.
        int pageCount = (int) Math.ceil(totalDots * 1.0f / groupingRange);
        int currentPage = currentPosition / groupingRange;
        int dotsInCurrentPage = (pageCount > maxNumOfDotsDisplayed) ? maxNumOfDotsDisplayed : pageCount;
        
        // meta group
        int metaGroupCount = (int) Math.ceil(pageCount * 1.0f / maxNumOfDotsDisplayed);
        // Which group of visible dots holds the current page; e.g. page 7 with 5 dots shown is
        // group 1, and dot 2 in it is highlighted.
        int currentMetaGroup = currentPage / dotsInCurrentPage;
        
        // highlighted dot position
        int highlightedDotPosition = currentPage % dotsInCurrentPage;
        
        int totalDotsWidth = (dotsInCurrentPage * cellSize);
        // starting point - center of the first dot
        x = (getWidth()/2) - (totalDotsWidth/2) + (cellSize/2);

        int xLeft = x;
        
        for (int i = 0; i < dotsInCurrentPage; i++) {
        	// if last dot reached - break
        	if (metaGroupCount > 1 && currentMetaGroup == metaGroupCount - 1 && (currentMetaGroup * maxNumOfDotsDisplayed) + i == pageCount) {
        		break;
        	}
            Paint paint = (highlightedDotPosition == i) ? dotPaintHighlight : dotPaint;
            // draw regular dot
            canvas.drawCircle(x, y, dotSize, paint);
            x += cellSize;
        }
        
        // Arrows only appear when the pages do not fit in one group. The right arrow uses the x
        // that follows the last dot drawn.
        if (pageCount > maxNumOfDotsDisplayed) {
        	drawArrow(canvas, xLeft, true, currentMetaGroup > 0); // draw left arrow
        	drawArrow(canvas, x - cellSize, false, currentMetaGroup < metaGroupCount - 1); // draw right arrow
        }
    }

    private void drawArrow(Canvas canvas, int x, boolean left, boolean isHighlighted) {
		// Arrows with no hidden group are drawn grey only in outline mode; otherwise they are left
		// out.
		if (!isHighlighted && !isEndCapOutline) return;
        Paint paint = isHighlighted ? arrowPaintHighlight : arrowPaint;
        int yCenter = getHeight() / 2;
        int dx = left ? -arrowSize : arrowSize;
        // The arrow tip points away from the dots, starting two dot radii past the end dot's
        // center.
        int startX = left ? x - (dotSize*2) : x + (dotSize*2);
        
        Path mPath = new Path();
        mPath.moveTo(startX, yCenter - dotSize);
        mPath.lineTo(startX + dx, yCenter);
        mPath.lineTo(startX, yCenter + dotSize);
        mPath.close();
        canvas.drawPath(mPath, paint);
	}
}
