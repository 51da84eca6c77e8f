package com.torrorio.hive.cache;

import com.google.common.io.Files;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * TileDataDiskCache is a filesystem-caching
 * wrapper around a {@link TileDataProvider}.
 * The requests are looked up in the cache first, if they are not present
 * then the request is retried using the fallback data provider.
 *
 * The cache stores one file per tile, with the content being the
 * tile data returned from the provider. It's written to disk
 * using the {@link TileDataSerializer}.
 */
public class TileDataDiskCache<DataType> extends TileDataCache<DataType> {

  /**
   * 1 hour cache expiration time by default.
   */
  private final static int DEFAULT_EXPIRATION = 3600;

  /**
   * A serializer to write and read the cache files.
   */
  private TileDataSerializer<DataType> serializer;

  /**
   * The filesystem file caching directory.
   */
  private File cacheDirectory;

  /**
   * The cache content expiration time in seconds.
   * After a cached file is older than this number of seconds
   * it will not be read from the cache, and a new entry will be
   * generated in the cache by the fallback data provider.
   *
   * By default it is 1 hour.
   */
  private int expiration;

  /**
   * File-based data cache for tile data.
   *
   * @param serializer A serializer used to write/read the cache files.
   * @param fallbackDataProvider A fallback {@link TileDataProvider} that is used in case of cache miss.
   * @param cacheDirectory The target cache directory to store the
   *                       files in. It must be writeable.
   */
  public TileDataDiskCache(TileDataSerializer<DataType> serializer,
                           TileDataProvider<DataType> fallbackDataProvider,
                           File cacheDirectory) {
    this(serializer, fallbackDataProvider, cacheDirectory, DEFAULT_EXPIRATION);
  }

  /**
   * File-based data cache for tile data.
   *
   * @param serializer A serializer used to write/read the cache files.
   * @param fallbackDataProvider A fallback {@link TileDataProvider} that is used in case of cache miss.
   * @param cacheDirectory The target cache directory to store the
   *                       files in. It must be writeable.
   * @param expiration The cache content expiration time in seconds.
   *                   The default value is 3600.
   */
  public TileDataDiskCache(TileDataSerializer<DataType> serializer,
                           TileDataProvider<DataType> fallbackDataProvider,
                           File cacheDirectory,
                           int expiration) {
    // The fallback is not checked and may be null, which makes every miss return null.
    super(fallbackDataProvider);

    if (serializer == null) {
      throw new IllegalArgumentException("serializer must not be null");
    }
    if (cacheDirectory == null) {
      throw new IllegalArgumentException("cacheDirectory must not be null");
    }

    // A missing directory is created; an existing path that is not a directory is rejected.
    if (!cacheDirectory.exists()) {
      if (!cacheDirectory.mkdirs()) {
        throw new RuntimeException("Cannot create directory: " + cacheDirectory.getAbsolutePath());
      }
    } else if(!cacheDirectory.isDirectory()) {
      throw new IllegalArgumentException("Cache directory is not a directory");
    }

    this.serializer = serializer;
    this.cacheDirectory = cacheDirectory;
    this.expiration = expiration;
  }

  @Override
  protected TileData<DataType> provideCachedTileData(Tile requestedTile) {

    TileData<DataType> tileData = null;

    // A missing or expired file is deleted so that the fallback result is written fresh.
    if (isTileCacheValid(requestedTile)) {
      byte[] bytes;
      try {
        bytes = com.google.common.io.Files.toByteArray(getCacheFile(requestedTile));
      } catch (IOException e) {
        // A read failure is thrown rather than treated as a miss, so the fallback is not
        // consulted.
        throw new RuntimeException(e);
      }
      tileData = serializer.deserialize(requestedTile, bytes);
    } else {
      clearCachedTile(requestedTile);
    }

    return tileData;
  }

  @Override
  protected void updateCachedTileData(Tile requestedTile, TileData<DataType> tileData) {
    byte[] serializedBytes = serializer.serialize(tileData);

    try {
      // Overwriting the file gives it a new modification time, which restarts its expiry.
      com.google.common.io.Files.write(serializedBytes, getCacheFile(requestedTile));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private File getCacheFile(Tile tile) {
    // Tiles are keyed only by their descriptor; two tiles with the same descriptor share one file.
    return new File(cacheDirectory, tile.getUniqueStringDescriptor());
  }

  /**
   * Remove the cached result of a tile, in order to invalidate the cache content.
   *
   * @param tile The tile that the cache content should be removed.
   */
  public void clearCachedTile(Tile tile) {
    File cacheFile = getCacheFile(tile);
    if (cacheFile.exists()) {
      cacheFile.delete();
    }
  }

  /**
   * Clear all tile cache.
   */
  public void clearCache() {
    // Every entry in the directory is deleted, including files this cache did not write.
    File[] cacheFiles = cacheDirectory.listFiles();
    for (File cacheFile: cacheFiles) {
      cacheFile.delete();
    }
  }

  /**
   * @return true if the file-based cache exists and is not expired.
   */
  boolean isTileCacheValid(Tile tile) {
    File cacheFile = getCacheFile(tile);
    boolean valid = false;

    if (cacheFile.exists()) {
      long lastModified = cacheFile.lastModified();
      long now = new Date().getTime();

      // Age is truncated to whole seconds: a file 3599.9 s old gives 3599 and is valid under the
      // 3600 default, while one 3600.2 s old gives 3600 and is not. An expiration of 0 or less
      // makes every file invalid unless its time lies in the future.
      long diff = (now-lastModified)/1000;
      if (diff < this.expiration) {
        valid = true;
      } else {
        valid = false;
      }
    }
    return valid;
  }
}
