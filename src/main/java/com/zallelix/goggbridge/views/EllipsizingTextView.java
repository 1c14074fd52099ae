/*
 * Keeps the full text apart from the text shown. When drawing, it replaces the shown text with a
 * cut-down copy that fits the line limit. setMaxLines, setLines and text changes mark the result
 * stale. onDraw recomputes when the result is stale or the content width has changed, so a resize
 * recuts the same full text. mIsEllipsizing stops the view's own setText from overwriting the
 * stored full text.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts a text longer than its maximum lines and ends it with an ellipsis.
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	private int mMaxLines; // no initialiser: TextView's constructor may set it first
	private CharSequence mFullText;
	private boolean mIsStale;
	private boolean mIsEllipsizing;
	private int mLastWidth;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		mMaxLines = maxLines;
		mIsStale = true;
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		mMaxLines = lines;
		mIsStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Text set by ellipsize itself must not replace mFullText.
		if (!mIsEllipsizing) {
			mFullText = text;
			mIsStale = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Skipped until the view has a positive content width. mIsStale then stays set, so the cut
		// happens on a later draw.
		if ((mIsStale || width != mLastWidth) && width > 0) {
			mIsStale = false;
			mLastWidth = width;
			ellipsize(width);
		}
		super.onDraw(canvas);
	}

	private void ellipsize(int width) {
		if (mFullText == null || mMaxLines <= 0) {
			return;
		}
		CharSequence text = mFullText;
		if (lineCount(text, width) > mMaxLines) {
			// Starts from the text the full layout puts on the allowed lines, for example the
			// first two lines when mMaxLines is 2.
			String cut = mFullText.toString().substring(0, makeLayout(mFullText, width).getLineEnd(mMaxLines - 1)).trim();
			// Drops one character at a time until the text plus the ellipsis fits too. Trimming
			// keeps the ellipsis from following a space.
			while (cut.length() > 0 && lineCount(cut + ELLIPSIS, width) > mMaxLines) {
				cut = cut.substring(0, cut.length() - 1).trim();
			}
			text = cut + ELLIPSIS;
		}
		// setText is called only on a real change, which avoids another text-change pass and
		// redraw on every draw.
		if (!text.toString().equals(getText().toString())) {
			mIsEllipsizing = true;
			setText(text);
			mIsEllipsizing = false;
		}
	}

	private int lineCount(CharSequence text, int width) {
		return makeLayout(text, width).getLineCount();
	}

	private Layout makeLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}
}
