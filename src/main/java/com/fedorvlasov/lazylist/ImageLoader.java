/*
 * Loads a bitmap for a LoaderImageView off the main thread and shows it on the main thread. The
 * lookup order is the memory cache, then the file kept by FileCache, then an HTTP download into
 * that file. mRequests remembers the latest URL asked for by each view, so a result that arrives
 * late for a view that has since asked for another URL is dropped. A failed or missing image shows
 * the view's placeholder instead.
 */
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images in the background for LoaderImageView: memory cache first, then the disk cache,
 * then the network. The result is shown on the main thread, or the placeholder when it fails.
 */
public class ImageLoader {

	/**
	 * The budget is in bytes, because sizeOf counts each bitmap's byte size: one eighth of the
	 * heap limit, capped to the int range. For example, a 256 MB heap gives a 32 MB cache.
	 */
	private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final FileCache mFileCache;
	/**
	 * At most three images load at once; further requests wait in the executor's queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The URL each view waits for, so a reused view shows only its latest image. */
	private final Map<LoaderImageView, String> mRequests = Collections.synchronizedMap(new WeakHashMap<LoaderImageView, String>());

	public ImageLoader(Context context) {
		mFileCache = new FileCache(context);
	}

	public void clearCache() {
		mMemoryCache.evictAll();
		mFileCache.clear();
	}

	public void DisplayImage(final String url, final LoaderImageView view) {
		// The URL is recorded before any early return, so an empty URL or a memory hit also
		// replaces an older pending request, and that request's late result then fails the check
		// in the posted runnable.
		mRequests.put(view, url);
		if (url == null || url.length() == 0) {
			show(view, null);
			return;
		}
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			show(view, cached);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on a pool thread and may block for up to the connect and read
				// timeouts.
				final Bitmap bitmap = load(url);
				if (bitmap != null) {
					// Only successful loads are cached; a null result is tried again on the next
					// request.
					mMemoryCache.put(url, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null entry, from a view that was collected, or a newer URL for this
						// view both skip the display.
						if (url.equals(mRequests.get(view))) {
							show(view, bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Downloads only when no cached file exists, then decodes from the file. On any exception the
	 * file is deleted so that a partial download is not decoded next time; the result is then
	 * null.
	 */
	private Bitmap load(String url) {
		File file = mFileCache.getFile(url);
		try {
			if (!file.exists()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(5 * 1000);
				connection.setReadTimeout(5 * 1000);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}

	/**
	 * Runs on the main thread. The spinner is hidden in both outcomes.
	 */
	private void show(LoaderImageView view, Bitmap bitmap) {
		view.mSpinner.setVisibility(View.GONE);
		if (bitmap == null) {
			view.mPlaceHolderImage.setVisibility(View.VISIBLE);
			return;
		}
		view.mImage.setImageBitmap(bitmap);
		view.mImage.setVisibility(View.VISIBLE);
		view.imageLoadedSuccessfully();
	}
}
