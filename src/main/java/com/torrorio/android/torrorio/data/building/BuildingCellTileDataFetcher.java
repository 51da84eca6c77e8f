/*
 * Turns downloaded building tiles into per-cell BuildingCell records by plugging two hooks into
 * MapTileDataFetcher: one gives each parsed Building's position, the other wraps per-cell lists of
 * buildings into BuildingCell messages.
 */
package com.torrorio.android.torrorio.data.building;

import com.torrorio.android.torrorio.data.HMTileDownloader;
import com.torrorio.android.torrorio.data.MapTileDataFetcher;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.BuildingCell;
import com.torrorio.hive.Location;

import java.util.List;

public class BuildingCellTileDataFetcher extends MapTileDataFetcher<BuildingCell, Building> {

    public BuildingCellTileDataFetcher(HMTileDownloader tileDownloader) {
        // The "building" name, the 16 and the BuildingMapTileParser go to the base fetcher, which
        // uses the parser to turn downloaded data into Building objects.
        super(tileDownloader, "building", 16, new BuildingMapTileParser());
    }

    @Override
    protected Location getLocationForDatum(Building datum) {
        // A building is placed by its single location coordinate, not by its polygon.
        return new Location(datum.location.latitude, datum.location.longitude);
    }

    @Override
    protected BuildingCell[] createCellDatas(List<Building>[] composedDatas) {
        // The output has one cell per input list, in the same order, so index i of the result
        // matches index i of composedDatas; an empty list still gives a cell with an empty
        // buildings array.
        BuildingCell[] result = new BuildingCell[composedDatas.length];
        for (int i = 0; i < composedDatas.length; i++) {
            result[i] = new BuildingCell();
            List<Building> composedData = composedDatas[i];
            result[i].buildings = composedData.toArray(new Building[composedData.size()]);
        }
        return result;
    }
}
