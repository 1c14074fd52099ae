// Small replacement for the CWAC cache library, which no registry serves: downloads each image
// URL once into the disk cache, keeps the decoded bitmap in memory, then sends the waiting
// messages on the bus.
package com.commonsware.cwac.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.commonsware.cwac.bus.AbstractBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleWebImageCache<B extends AbstractBus<M, ?>, M> extends CacheBase<String, SoftReference<Bitmap>> {
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private final Map<String, List<M>> mPending = new HashMap<String, List<M>>();
	private final B mBus;

	public SimpleWebImageCache(File cacheRoot, DiskCachePolicy policy, int maxSize, B bus) {
		super(cacheRoot, policy, maxSize);
		mBus = bus;
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public B getBus() {
		return mBus;
	}

	public void notify(final String url, M message) {
		SoftReference<Bitmap> ref = get(url);
		if (ref != null && ref.get() != null) {
			mBus.send(message);
			return;
		}
		synchronized (mPending) {
			List<M> waiting = mPending.get(url);
			if (waiting != null) {
				waiting.add(message);
				return;
			}
			waiting = new ArrayList<M>();
			waiting.add(message);
			mPending.put(url, waiting);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				load(url);
				List<M> waiting;
				synchronized (mPending) {
					waiting = mPending.remove(url);
				}
				for (M m : waiting) {
					mBus.send(m);
				}
			}
		});
	}

	private void load(String url) {
		File file = new File(getCacheRoot(), UUID.nameUUIDFromBytes(url.getBytes()).toString());
		try {
			if (!file.exists() || getPolicy().eject(file)) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			file.delete();
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			put(url, new SoftReference<Bitmap>(bitmap));
		}
	}
}
