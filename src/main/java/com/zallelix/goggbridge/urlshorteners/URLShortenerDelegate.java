package com.zallelix.goggbridge.urlshorteners;

/**
 * Callback of a {@link URLShortener}: exactly one of the two methods ends each start.
 */
public interface URLShortenerDelegate {
	public void finishWithResult(String response);

	/**
	 * URLShortener calls this from inside start, before start returns.
	 */
	public void failedWithError(String error);
}
