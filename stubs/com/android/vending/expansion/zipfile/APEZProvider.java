// Small replacement for the expansion zip library, which no registry serves: a content provider
// serving content://<authority>/<path> from the entry at <path> in the app's expansion zip
// (main file of the app's version code), copied once into the cache folder.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class APEZProvider extends ContentProvider {
	private ZipResourceFile mZip;

	public abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		File file = new File(getContext().getCacheDir(), "apez/" + path);
		try {
			synchronized (this) {
				if (mZip == null) {
					Context ctx = getContext();
					int version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
					mZip = APKExpansionSupport.getAPKExpansionZipFile(ctx, version, 0);
				}
				ZipResourceFile.ZipEntryRO entry = mZip.getEntry(path);
				if (entry == null) {
					throw new FileNotFoundException(path);
				}
				if (file.length() != entry.mEntry.getSize()) {
					file.getParentFile().mkdirs();
					InputStream in = mZip.getInputStream(path);
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new FileNotFoundException(path + ": " + e);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub gives null for every query, unlike the library's provider, which returns a
		// cursor describing the zip's entries.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
