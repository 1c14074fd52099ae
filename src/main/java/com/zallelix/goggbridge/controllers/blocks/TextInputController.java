/*
 * Builds and manages an editable single-line text field for a TextInputBlock, wrapped in a
 * FrameLayout. getViewLayout creates the EditText, styles it from the block's font, background
 * images, hint, keyboard type, password mode and length limit, and wires its listeners. The text
 * is written to DictMgr under the block's result key when focus is lost, on Enter or Done, and on
 * every edit if the block asks for that. refreshView copies the block's text into the field, so it
 * depends on getViewLayout having created textBox first. Enter, D-pad center and the Done action
 * all go through handleEvent, which fires "done" or shows an alert when the field is empty.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TextInputBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;

public class TextInputController extends BlockViewController 
{	
	
	/**
	 * Dialog id passed to showDialog for the empty-input alert.
	 */
	private static final int DIALOG_ALERT = 500;
	
	protected EditText textBox;
	/**
	 * The same block as the superclass field, kept with its concrete type so the TextInputBlock
	 * getters can be called without casts.
	 */
	protected TextInputBlock mBlock;
	
	public TextInputController(Block block)
	{
		super(block);
		mBlock = (TextInputBlock)block;
	}

    // This is the type of block that this class can handle
    @Override
    public Class getBlockClass()
	{
        return TextInputBlock.class;
    }
	
	/*
	 * Initializes & sets-up the TextInput block view
	 * 
	 * @return - view for the block
	 */
	@Override
	public View getViewLayout(AppViewControllerActivity context)
	{
		mContext = context;

		textBox = new EditText(context);
		
		textBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		textBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		textBox.setSingleLine();

		FontSpec fontSpec = mBlock.getFontSpec();
		int textHeight = 0;
		if (fontSpec != null ) {
			textBox.setTextSize(fontSpec.getPointSize());
			textBox.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
			// A font color of 0 is replaced with Color.BLACK, so a spec without a color still
			// shows readable text.
			textBox.setTextColor((fontSpec.getColor() == 0) ? Color.BLACK : fontSpec.getColor());
			textHeight = Util.calculateFontHeight(textBox);
			
		}
		else{
			textHeight = getDefaultTextBoxTextHeight();
		}
		
		// The field's height is pinned to one line of text: either the measured font height or a
		// default height when there is no font spec.
		textBox.getLayoutParams().height = textHeight;
		textBox.setMaxHeight(textHeight);
		
		String promptBkgrdImg = mBlock.getPromptBackgroundImage();
		if(promptBkgrdImg!=null)
		{
			String promptBkgrdImgSelected  = mBlock.getPromptBackgroundImageSelected();
			StateListDrawable mStateListDrawable;
			
			// With no selected image, the single-image overload builds the drawable from the image
			// and its path; otherwise the normal image is wrapped once and the selected image is
			// passed for both remaining states.
			if(promptBkgrdImgSelected==null)
			{
				mStateListDrawable = AppImage.getStateListDrawable(context, 
						AppImage.getImageWithPath(promptBkgrdImg),
						promptBkgrdImg); 
			}
			else
			{
				mStateListDrawable = AppImage.getStateListDrawable(context, 
						new BitmapDrawable(AppImage.getImageWithPath(promptBkgrdImg)), 
						new BitmapDrawable(AppImage.getImageWithPath(promptBkgrdImgSelected)), 
						new BitmapDrawable(AppImage.getImageWithPath(promptBkgrdImgSelected))
						);
			}
			textBox.setBackgroundDrawable( mStateListDrawable );
		}

		// set placeholder
		textBox.setHint(mBlock.getPlaceHolder());
		
		if (mBlock.hasNumericKeyboard())
		{
			textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		if (mBlock.isPasswordField())
		{
			textBox.setTransformationMethod(new PasswordTransformationMethod());
		}
		
		// A length of 0 or less means no limit. setFilters replaces the whole filter array, so the
		// length filter is the only filter applied.
		int maxLength = ((TextInputBlock)block).getMaximumLength();
		if (maxLength > 0)
		{
			InputFilter[] FilterArray = new InputFilter[1];
	        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
	        textBox.setFilters(FilterArray);
		}

		textBox.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// Hardware Enter and D-pad center go through the same path as the soft keyboard's
				// Done action on key-down; the key-up is consumed so it neither fires again nor
				// reaches the TextView.
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				{
					// On key-down, the result of handleEvent decides whether the key is consumed,
					// so with an empty field the key-down is not consumed.
					return event.getAction() != KeyEvent.ACTION_DOWN || handleEvent((TextView)view);
				}
				return false;
			}
		});	
		
		// save the value when focus is lost, show the keyboard when focus is gained
		textBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{			
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus) //on focus out
				{
					Util.dismissKeyboard(view);
					// Saving on focus loss keeps the stored value current even if the user leaves
					// without pressing Enter or Done.
					DictMgr.getInstance().setDictValue(mBlock.getResultKey(), 
							((TextView)view).getText().toString());									
				}
				else
				{
					Util.showKeyboard(view);
				}
			}
		});	
		
		textBox.setOnEditorActionListener(new OnEditorActionListener()
		{	
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					return handleEvent(view);
				}
				return false;
			}
		});	
		
		// if we handle "on change", or need to save the value on change for later querying, listen for changes.
		if (mBlock.handlesEvent("change") || mBlock.saveOnChange())
		{
			// The watcher is added only when needed, so plain fields do no extra work on each
			// keystroke.
			textBox.addTextChangedListener(new TextWatcher() 
			{
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					if (mBlock.saveOnChange())
					{
						DictMgr.getInstance().setDictValue(mBlock.getResultKey(), textBox.getText().toString());
					}
							
					if (mBlock.handlesEvent("change"))
					{
						block.handleEvent(mContext, "change", textBox);
					}
				}
			});
		}
		
		// A non-empty prompt replaces the placeholder hint set earlier.
		String prompt = mBlock.getPrompt();
		if (prompt.length() > 0)
		{
			textBox.setHint(prompt);
		}
		
		FrameLayout layout = new FrameLayout(context);
		setLayoutBackground(context, layout, mBlock);
		layout.addView(textBox);
		
		return layout;
	}
	
	/**
	 * Updates the view every time something changes
	 */
	@Override
	public void refreshView()
	{
		if(mBlock.showsKeyboard())
		{
			// Both focus calls are made so that the field takes focus even in touch mode, which in
			// turn runs the focus listener and shows the keyboard.
			textBox.requestFocus();
			textBox.requestFocusFromTouch();
		}
		
		String text = mBlock.getText();
		Editable editable = textBox.getText();
		String curText;
		if(editable==null)
		{
			curText = "";
		}
		else
		{
			curText = editable.toString();
		}
		
		// Text is only reset when it differs, because setText runs the change watcher, which could
		// save the value again and fire "change".
		if (!curText.equals(text))
		{
			textBox.setText(text);
			if (text.length() > 0)
			{
				// Places the cursor after the last character, for example at index 3 for "abc".
				textBox.setSelection(text.length());
			}
			
		}
		
	}
	
	/**
	 * handleEvent - handles the enter/done key event; saves the text and fires "done",
	 * or asks for input when the text box is empty
	 * 
	 * @param 
	 * textBox: TextView of the TextInputBlock
	 * 
	 * @return true if the event was handled
	 */
	private boolean handleEvent(final TextView textBox)
	{
		boolean handledEvent = false;
		// An empty field is rejected: the value is not saved, "done" is not fired, and an OK alert
		// is shown instead.
		if (textBox.getText().length() > 0)
		{
			DictMgr.getInstance().setDictValue(mBlock.getResultKey(), textBox.getText().toString());
			mBlock.handleEvent(mContext, "done", textBox);
			Util.dismissKeyboard(textBox);
			handledEvent = true;
		}
		else
		{
			AlertDialog alert = new AlertDialog.Builder(mContext)
			.setMessage("Please input some text.")
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					Util.dismissKeyboard(textBox);
				}
			}).create();
			
			showDialog(mContext, DIALOG_ALERT, alert);
			// False leaves the key or editor action unconsumed, so the caller's default handling
			// still runs.
			handledEvent = false;
			
		}
		return handledEvent;
	}

}
