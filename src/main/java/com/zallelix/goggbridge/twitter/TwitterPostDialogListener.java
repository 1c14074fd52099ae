package com.zallelix.goggbridge.twitter;

/**
 * Callback from the post dialog; exactly one of the two methods ends each post dialog.
 */
public interface TwitterPostDialogListener {
	/**
	 * The edit box text as it stands, possibly empty or over 140 characters.
	 */
	public void didFinishWithText(String text);

	public void didCancel();
}
