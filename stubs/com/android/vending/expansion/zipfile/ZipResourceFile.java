// Small replacement for the expansion zip library, which no registry serves: the entries of one
// or more expansion zip files read with java.util.zip, a later file's entry hiding an earlier one's.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	public static class ZipEntryRO {
		public final String mFileName;
		final ZipFile mZipFile;
		final ZipEntry mEntry;

		ZipEntryRO(ZipFile zipFile, ZipEntry entry) {
			mFileName = entry.getName();
			mZipFile = zipFile;
			mEntry = entry;
		}
	}

	private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	public void addPatchFile(String zipFileName) throws IOException {
		ZipFile zip = new ZipFile(zipFileName);
		Enumeration<? extends ZipEntry> e = zip.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory()) {
				mEntries.put(entry.getName(), new ZipEntryRO(zip, entry));
			}
		}
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[mEntries.size()]);
	}

	public ZipEntryRO getEntry(String fileName) {
		return mEntries.get(fileName);
	}

	public InputStream getInputStream(String fileName) throws IOException {
		ZipEntryRO entry = mEntries.get(fileName);
		return entry == null ? null : entry.mZipFile.getInputStream(entry.mEntry);
	}
}
