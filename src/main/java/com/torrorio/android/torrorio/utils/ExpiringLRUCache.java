/*
 * A size-bounded cache whose entries also go stale. Each stored value is wrapped with its
 * insertion time, and get hides values older than the expiration by returning null, just as for a
 * miss.
 */
package com.torrorio.android.torrorio.utils;

import java.util.Date;

//NON-THREAD SAFE!!!  Don't make a interface that will allow us to use this class concurrently!!!
public class ExpiringLRUCache<K, V> {

    private static class TimedElement<ElementType> {
        public final ElementType element;
        public final long createdAt;

        public TimedElement (ElementType t) {
            element = t;
            createdAt = new Date().getTime();
        }
    }


    private final LRUCache<K, TimedElement<V>> lruCache;
    private final long expiration;

    public ExpiringLRUCache(int maxSize, long expirationInMillis) {
        this.lruCache = new LRUCache<>(maxSize);
        this.expiration = expirationInMillis;
    }

    public V get(K key) {
        V timedObj = null;
        TimedElement<V> timedElement = lruCache.get(key);
        if (timedElement != null) {
            long now = new Date().getTime();
            long delta = now - timedElement.createdAt;
            // Example: with an expiration of 5000 ms and a put at t=0, a get at 4999 ms returns
            // the value and a get at 5000 ms returns null. Stale entries are not removed here, and
            // a new put for the key restarts its clock.
            if (delta < this.expiration) { //we're not expired
                timedObj = timedElement.element;
            }
        }
        return timedObj;
    }

    public void put(K key, V value) {
        lruCache.put(key, new TimedElement<>(value));
    }

}
