package com.fedorvlasov.lazylist;

import android.content.Context;

import java.io.File;

/**
 * Disk cache for downloaded images, one file per URL in the app's cache directory.
 */
public class FileCache {

	private final File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "lazylist");
		mCacheDir.mkdirs();
	}

	/**
	 * The file for a URL, named by the URL's hash; it exists only once the image was stored.
	 */
	public File getFile(String url) {
		return new File(mCacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
