// Small replacement for the CWAC cache library, which no registry serves: a memory cache that
// keeps the most recently used entries, over a disk folder whose files a policy may eject.
package com.commonsware.cwac.cache;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheBase<K, V> {
	public interface DiskCachePolicy {
		boolean eject(File cachedFile);
	}

	private final File mCacheRoot;
	private final DiskCachePolicy mPolicy;
	private final Map<K, V> mMemory;

	public CacheBase(File cacheRoot, DiskCachePolicy policy, final int maxSize) {
		mCacheRoot = cacheRoot;
		mPolicy = policy;
		mMemory = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		});
	}

	public V get(K key) {
		return mMemory.get(key);
	}

	public boolean containsKey(K key) {
		return mMemory.containsKey(key);
	}

	protected void put(K key, V value) {
		mMemory.put(key, value);
	}

	protected File getCacheRoot() {
		return mCacheRoot;
	}

	protected DiskCachePolicy getPolicy() {
		return mPolicy;
	}
}
