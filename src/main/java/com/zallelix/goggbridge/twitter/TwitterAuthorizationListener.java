package com.zallelix.goggbridge.twitter;

/**
 * Callback of the sign-in dialog: the verifier when the user allowed access, otherwise an error
 * (null when the user closed the dialog or refused access).
 */
public interface TwitterAuthorizationListener {
	public void didFinishWithOauthVerifier(String verifier);

	public void didFailWithError(String error);

	/**
	 * Called only after didFailWithError(null), when the user refused access.
	 */
	public void didCancelLogin();
}
