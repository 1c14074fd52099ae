// Small replacement for the expansion zip library, which no registry serves: opens the app's
// main (and patch) expansion files, <external storage>/Android/obb/<package>/main.<version>.<package>.obb.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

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
		String pkg = ctx.getPackageName();
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + pkg + "/" + kind + "." + version + "." + pkg + ".obb").getPath();
	}
}
