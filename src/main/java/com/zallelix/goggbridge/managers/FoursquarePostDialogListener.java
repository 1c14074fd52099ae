/*
 * Callbacks from the check-in comment dialog: post with text, or cancel.
 */
package com.zallelix.goggbridge.managers;

interface FoursquarePostDialogListener
{
	public void didFinishWithText( String text );
	public void didCancel();

}
