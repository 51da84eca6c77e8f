package com.torrorio.android.torrorio.data.elevation;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.hive.api.nano.Elevation;

import java.util.ArrayList;

public class HMElevationStore {


    private static final String TAG = "HMElevationStore";

    ArrayList<HMElevationTileStore> storage = new ArrayList<>();

    /**
     * Adds the tile data to the current storage
     * @param tileStore tile information to store
     */
    public void addTile(HMElevationTileStore tileStore) {
        if (tileStore == null)
            return;

        int positionToRemove = -1;
        for (int i = 0; i < storage.size(); i++) {
            HMElevationTileStore aStore = storage.get(i);
            if (aStore.getTileX() == tileStore.getTileX() &&
                    aStore.getTileY() == tileStore.getTileY()) {
                positionToRemove = i;
                break;
            }
        }

        if (positionToRemove > -1) {
            HMDebugLog.d(this, "Removing " + positionToRemove);
            storage.remove(positionToRemove);
        }

        HMDebugLog.d(this, "Adding " + tileStore.getTileX() + ", " + tileStore.getTileY());
        storage.add(tileStore);
    }

    /**
     * Populates the elevation data based on the current information in storage
     * @param elevation target object where the data will be populated
     * @param x X coordinate
     * @param y Y coordinate
     * @return whether the population was successful
     */
    public boolean populateElevation(Elevation elevation, int x, int y) {
        for (HMElevationTileStore aStore : storage) {
            if (aStore.populateElevation(elevation, x, y))
                return true;
        }
        return false;
    }
}
