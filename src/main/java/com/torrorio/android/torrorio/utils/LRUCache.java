package com.torrorio.android.torrorio.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used map bounded to maxSize entries. get and put are synchronized because the
 * tile fetchers reach one cache from several threads at once.
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxSize) {
        // Access order true moves each entry read to the most-recent end; after each put the least
        // recently used entry is dropped once size exceeds maxSize.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
