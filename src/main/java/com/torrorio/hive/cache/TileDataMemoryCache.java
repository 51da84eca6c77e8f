/*
 * Keeps recently used tile data in memory behind the fallback lookup in TileDataCache. A hit
 * younger than the expiration is returned; otherwise the base class asks the fallback provider and
 * stores its result here. Entries sit in an access-ordered map that drops the least recently used
 * entry once the size limit is passed.
 */
package com.torrorio.hive.cache;

import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TileDataMemoryCache is an in-memory cache around a {@link TileDataProvider}.
 * The requests to the provider are looked up in the cache first,
 * and if they are not present a provider will be called to
 * fetch the cache content.
 */
public class TileDataMemoryCache<DataType> extends TileDataCache<DataType> {

  /**
   * Memory storage for cached items.
   */
  private final LRUCache<Tile, TimedElement<TileData<DataType>>> cache;

  /**
   * Maximum entry age in milliseconds; zero or less means entries never expire, which is what the
   * two-argument constructor uses.
   */
  private final long expiration;

  public TileDataMemoryCache(TileDataProvider<DataType> fallbackDataProvider, int cacheSize) {
    this(fallbackDataProvider, cacheSize, 0);
  }

  public TileDataMemoryCache(TileDataProvider<DataType> fallbackDataProvider, int cacheSize, long expiration) {
    super(fallbackDataProvider);

    this.cache = new LRUCache<>(cacheSize);
    this.expiration = expiration;
  }

  public void clearCache() {
    cache.clear();
  }

  @Override
  protected TileData<DataType> provideCachedTileData(Tile tile) {

    TileData<DataType> value = null;
    TimedElement<TileData<DataType>> element;

    // get is locked too, because in an access-ordered LinkedHashMap a lookup moves the entry to
    // the end and so changes the map.
    synchronized (cache) {
      element = cache.get(tile);
    }

    if(element != null) {
      long now = new Date().getTime();
      // A stale entry stays in the map; returning null lets the caller refetch it and overwrite
      // the entry. Example: with expiration 5000, an entry 6000 ms old gives null.
      if (expiration <= 0 || now - element.createdAt < expiration) {
        value = element.element;
      }
    }

    return value;
  }

  @Override
  protected void updateCachedTileData(Tile requestedTile, TileData<DataType> tileData) {

    synchronized (cache) {
      cache.put(requestedTile, new TimedElement<>(tileData));
    }

  }

  private static class LRUCache<K, V> extends LinkedHashMap<K,V> {

    private final int cacheSize;

    public LRUCache(int cacheSize) {
      super(16, 0.75f, true);
      this.cacheSize = cacheSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
      // Because the map is access-ordered, the eldest entry is the least recently used one; with
      // cacheSize 2, putting a third tile drops the tile touched longest ago.
      return size() > cacheSize;
    }
  }

  private static class TimedElement<ElementType> {
    public final ElementType element;
    public final long createdAt;

    public TimedElement(ElementType element) {
      this.element = element;
      this.createdAt = new Date().getTime();
    }
  }
}
