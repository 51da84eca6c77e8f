/*
 * Keeps tile data on disk, one file per tile in a single directory, named by the tile's unique
 * string descriptor. provideTileData reads and deserializes that file, and falls back to the
 * second provider when no usable data comes out of it. downloadTileData fetches from the online
 * provider and serializes the result into the same file. The remaining methods delete, measure or
 * date those files.
 */
package com.torrorio.android.torrorio.data.offline;

import com.google.common.io.Files;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.cache.TileDataSerializer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class OfflineTileDataProvider<DataType> implements TileDataProvider<DataType> {

    /**
     * Returned by getTileDataAge when the tile has no file on disk.
     */
    public static final long TILE_DATA_DOES_NOT_EXIST = -1;

    private final TileDataSerializer<DataType> serializer;
    private final TileDataProvider<DataType> onlineTileDataProvider;
    private final TileDataProvider<DataType> fallbackTileDataProvider;
    private final File offlineDirectory;

    public OfflineTileDataProvider(TileDataSerializer<DataType> serializer,
                                   TileDataProvider<DataType> onlineTileDataProvider,
                                   TileDataProvider<DataType> fallbackTileDataProvider,
                                   File offlineDirectory) {
        this.serializer = serializer;
        this.onlineTileDataProvider = onlineTileDataProvider;
        this.fallbackTileDataProvider = fallbackTileDataProvider;
        this.offlineDirectory = offlineDirectory;
        // Creates the directory and any missing parents so later writes have a place to go; it
        // does nothing when the directory already exists.
        offlineDirectory.mkdirs();
    }

    @Override
    public TileData<DataType> provideTileData(Tile tile) {
        TileData<DataType> data = null;

        File file = getTileFile(tile);
        if (file.exists()) {
            try {
                data = serializer.deserialize(tile, Files.toByteArray(file));
            }
            catch (IOException e) {
                HMDebugLog.e(this, "Unable to read", e, false);
            }
        }
        // The fallback covers a missing file, a failed read and a null result from the serializer.
        if (data == null) {
            data = fallbackTileDataProvider.provideTileData(tile);
        }

        return data;
    }

    public boolean downloadTileData(Tile tile) {
        boolean success = false;

        File file = getTileFile(tile);
        // Null online data writes nothing and returns false, leaving any earlier file in place.
        TileData<DataType> data = onlineTileDataProvider.provideTileData(tile);
        if (data != null) {
            try {
                Files.write(serializer.serialize(data), file);
                success = true;
            }
            catch (IOException e) {
                HMDebugLog.e(this, "Unable to write", e, false);
                // Removes a partly written file so provideTileData will not try to read it later.
                file.delete();
            }
        }

        return success;
    }

    public void clearTileData(Tile tile) {
        getTileFile(tile).delete();
    }

    /**
     * Deletes every file in the directory whose name does not match one of the given tiles; an
     * empty collection empties the directory.
     */
    public void clearExceptFor(Collection<Tile> tiles) {
        HashSet<String> filenamesToKeep = new HashSet<>();
        for (Tile tile : tiles) {
            filenamesToKeep.add(getTileFile(tile).getName());
        }

        for (File f : offlineDirectory.listFiles()) {
            if (!filenamesToKeep.contains(f.getName())) {
                f.delete();
            }
        }
    }

    public long getTileDataSize(Tile tile) {
        // File.length gives 0 for a missing file, so 0 also means no stored data.
        return getTileFile(tile).length();
    }

    public long getTileDataAge(Tile tile) {
        File file = getTileFile(tile);
        // Age in milliseconds, e.g. a file modified at 1000 read at 61000 gives 60000.
        return file.exists() ? new Date().getTime() - file.lastModified() : TILE_DATA_DOES_NOT_EXIST;
    }

    private File getTileFile(Tile tile) {
        // Two tiles with the same descriptor map to, and overwrite, the same file.
        return new File(offlineDirectory, tile.getUniqueStringDescriptor());
    }
}
