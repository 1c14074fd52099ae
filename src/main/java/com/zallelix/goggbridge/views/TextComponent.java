package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zallelix.goggbridge.models.other.FontSpec;

public class TextComponent extends EllipsizingTextView {

	private int mHorizontalPadding = 0;
	private GradientDrawable mBackground;
	private boolean mIsBackgroundPaddingSet;
	


	public TextComponent(Context context) {
		super(context);
		init();
	}

	public TextComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setEllipsize(TextUtils.TruncateAt.END);
	}
	
	public void setFontSpec(FontSpec fontSpec) {
		if (fontSpec != null) {
			setTextSize(fontSpec.getPointSize());
		    setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
		    setTextColor(fontSpec.getColor() == 0 ? Color.WHITE : fontSpec.getColor());
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		if (mBackground == null)
			mBackground = new GradientDrawable();
		mBackground.setColor(color);
		
		// Text views share one GradientDrawable, so color, stroke and corner radius stay combined
		// on it.
		setBackgroundDrawable(mBackground);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// The horizontal inset is set on the bounds only once; later size changes do not move it.
		if (mBackground != null && ! mIsBackgroundPaddingSet) {
			// inset the background horizontally once
			mBackground.setBounds(mHorizontalPadding, 0, getWidth() - mHorizontalPadding, getHeight());
			mIsBackgroundPaddingSet = true;
		}
		
		super.onDraw(canvas);
	}

	/**
	 * Draw the border around the text component. Since background color for textcomponent is applied
	 * through GradientDrawable, the border is stroked around the same drawable.
	 * 
	 * @param borderWidth The width of the border to be drawn around the label's text.
	 * @param borderColor The color of the border to be drawn around the label's text.
	 * @param cornerRadius The corner radius of the border.
	 * @param horizontalPadding The horizontal inset of the text and background.
	 */
	public void setBorder(int borderWidth, int borderColor, float cornerRadius, int horizontalPadding) { 
		if (borderWidth > 0 && borderColor != 0) {
			
			if (mBackground == null)
				mBackground = new GradientDrawable();
			
			mBackground.setShape(GradientDrawable.RECTANGLE);
			mBackground.setStroke(borderWidth, borderColor);
			mBackground.setCornerRadius(cornerRadius);
			
			setBackgroundDrawable(mBackground);
			// Padding grows on every call, so calling setBorder more than once keeps adding to it.
			setPadding(getPaddingLeft() + borderWidth, borderWidth,
					getPaddingRight() + borderWidth + 2, borderWidth + 2); //Add two extra pixels for antialias
		}
		// setHorizontalInset sets this field itself and adds more padding, plus 2 px on each side.
		mHorizontalPadding = horizontalPadding;
		setHorizontalInset(horizontalPadding);
	}
	
	/**
	 * This change the padding of the view of the text such that it will not override the background area 
	 * that is set via the {@link #setBorder(int, int, float, int)}. Keep in mind that when background color is set 
	 * the padding that is set to give room to the border must not be overriden, otherwise the drawing
	 * of the border will be overriden.
	 * 
	 * @param insetWidth The horizontal insets in pixels
	 */
	public void setHorizontalInset(int insetWidth) {
		mHorizontalPadding = insetWidth;
		// The padding is added to the current value, so repeated calls add up.
		setPadding(getPaddingLeft() + insetWidth + 2, getPaddingTop(), getPaddingRight() + insetWidth +2, getPaddingBottom());
	}
}
