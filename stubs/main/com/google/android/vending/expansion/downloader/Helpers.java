/*
 * Stand-in for the APK expansion downloader library (Google Play download service, not rebuilt):
 * called members only.
 * Expansion files are named main.<version>.<package>.obb and kept in
 * <external storage>/Android/obb/<package>/.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	public static String getSaveFilePath(Context context) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
	}

	/** True when the file is there with exactly the given size. */
	public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		final File file = new File(getSaveFilePath(context), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) return true;
			if (deleteFileOnMismatch) file.delete();
		}
		return false;
	}
}
