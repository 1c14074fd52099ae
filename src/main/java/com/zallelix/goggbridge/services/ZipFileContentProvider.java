/*
 * Content provider serving files from the APK expansion zip through APEZProvider under a fixed
 * authority; AudioPlayService fills ZIP_FILE_CONTENT_PROVIDER with a file path to build its URI.
 */
package com.zallelix.goggbridge.services;

import com.android.vending.expansion.zipfile.APEZProvider;

public class ZipFileContentProvider extends APEZProvider 
{
	private final static String AUTHORITY = "com.zallelix.goggbridge.services.provider.ZipFileContentProvider";
	/**
	 * Format template: the %s is replaced with the file path inside the expansion zip.
	 */
	public final static String ZIP_FILE_CONTENT_PROVIDER = "content://" + AUTHORITY + "/%s";

	/**
	 * Authority of this content provider
	 */
	@Override
	public String getAuthority() 
	{
		return AUTHORITY;
	}
}
