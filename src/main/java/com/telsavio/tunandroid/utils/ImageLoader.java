package com.telsavio.tunandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an article's image in an ImageView: the stub at once, then the image once it has been
 * downloaded and decoded off the UI thread. A missing url or a failed download keeps the stub.
 */
public class ImageLoader {

	static final ExecutorService executor = Executors.newFixedThreadPool(3);
	static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The url each view shows last; a list row rebound to another article drops the earlier image.
	final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	final Handler handler = new Handler(Looper.getMainLooper());
	final int stubId;

	public ImageLoader(Context context, int stubId) {
		this.stubId = stubId;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stubId);
		if (url == null || url.trim().isEmpty())
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap downloaded = download(url);
				if (downloaded == null)
					return;
				cache.put(url, downloaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(downloaded);
					}
				});
			}
		});
	}

	static Bitmap download(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
