/*
 * Runs on its own thread. It streams the zip from the url straight into a sibling folder named
 * after the cache plus ".download", then deletes the cache and renames the download into its
 * place. An IOException deletes the partial download and logs a warning; if it happens while
 * reading, the previous cache stays as it was.
 */
package com.hg.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the more games zip and unpacks it into the cache folder, replacing the old content
 * only when the whole archive was read.
 */
public class MoreGamesCacheUpdater extends Thread {

	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mZipUrl;
	private final File mCacheDir;

	public MoreGamesCacheUpdater(String moduleIdentifier, boolean enableDebugLogs, String zipUrl, File cacheDir) {
		super("MoreGamesCacheUpdater");
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = enableDebugLogs;
		mZipUrl = zipUrl;
		mCacheDir = cacheDir;
	}

	@Override
	public void run() {
		final File download = new File(mCacheDir.getParentFile(), mCacheDir.getName() + ".download");
		// Clears leftovers of an earlier run so stale files do not end up in the new cache.
		deleteAll(download);
		try (ZipInputStream zip = new ZipInputStream(new URL(mZipUrl).openStream())) {
			final byte[] buffer = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				final File target = new File(download, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					// read returns -1 at the end of the current entry, which ends this copy and
					// moves on to the next entry.
					for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
						out.write(buffer, 0, read);
					}
				}
			}
			deleteAll(mCacheDir);
			if (!download.renameTo(mCacheDir)) {
				throw new IOException("cannot move " + download + " to " + mCacheDir);
			}
			if (mEnableDebugLogs) {
				FrameworkWrapper.logDebug("MoreGamesCacheUpdater(" + mModuleIdentifier + "): updated " + mCacheDir + " from " + mZipUrl);
			}
		} catch (final IOException e) {
			deleteAll(download);
			FrameworkWrapper.logWarning("MoreGamesCacheUpdater(" + mModuleIdentifier + "): cannot update from " + mZipUrl + ": " + e);
		}
	}

	private static void deleteAll(File file) {
		// Children go first because File.delete fails on a non-empty folder; listFiles gives null
		// for a plain file or a missing path, which is then deleted or left alone.
		final File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
