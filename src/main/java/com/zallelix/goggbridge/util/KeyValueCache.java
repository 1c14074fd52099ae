/*
 * Bounded map in insertion order: any put that leaves more than the limit (default 100) entries
 * drops the oldest entry.
 */
package com.zallelix.goggbridge.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_SIZE = 100;

    private int mMaxSize;

    public KeyValueCache() {
	this(DEFAULT_SIZE);
    }

    public KeyValueCache(int maxSize) {
	super();
	mMaxSize = maxSize;
    }

    public void setObject(K key, V obj) {
	// Removing before the put moves an existing key to the newest position, so it is evicted last.
	if (containsKey(key)) {
	    remove(key);
	}
	put(key, obj);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
	return size() > mMaxSize;
    }

}
