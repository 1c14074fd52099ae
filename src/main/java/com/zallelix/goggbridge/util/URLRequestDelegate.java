package com.zallelix.goggbridge.util;

/**
 * Interface that should be used as callback of the {@link URLRequest} object
 */
public interface URLRequestDelegate 
{
	/** 
	 * Called upon success when saveToFile parameter is used in URLRequest
	 * @param filePath - save file path
	 */
	public void finishWithFile(String filePath);
	
	/**
	 * Called upon success when saveToFile parameter is not used in URLRequest
	 * @param data - data received, saved as a string
	 */
	public void finishWithData(URLRequest request, StringBuilder data);
	
	/**
	 * Called upon error
	 * @param error
	 */
	public void failedWithError(URLRequest request, String error);
}
