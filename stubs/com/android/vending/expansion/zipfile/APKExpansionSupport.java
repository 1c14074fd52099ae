// Small replacement for the expansion zip library, which no registry serves: opens the app's
// main (and patch) expansion files, main.<version>.<package>.obb in the app's obb folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		ZipResourceFile zip = new ZipResourceFile();
		if (mainVersion > 0) {
			zip.addPatchFile(obbFile(ctx, "main", mainVersion));
		}
		if (patchVersion > 0) {
			zip.addPatchFile(obbFile(ctx, "patch", patchVersion));
		}
		return zip;
	}

	private static String obbFile(Context ctx, String kind, int version) {
		return new File(ctx.getObbDir(), kind + "." + version + "." + ctx.getPackageName() + ".obb").getPath();
	}
}
