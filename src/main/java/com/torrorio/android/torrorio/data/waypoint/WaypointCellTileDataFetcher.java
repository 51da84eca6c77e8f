/*
 * Groups parsed waypoints into one WaypointCell message per cell for the "waypoint" data type,
 * with a WaypointMapTileParser turning tile JSON into Waypoint objects.
 */
package com.torrorio.android.torrorio.data.waypoint;

import com.torrorio.android.torrorio.data.HMTileDownloader;
import com.torrorio.android.torrorio.data.MapTileDataFetcher;
import com.torrorio.android.torrorio.data.nano.Waypoint;
import com.torrorio.android.torrorio.data.nano.WaypointCell;
import com.torrorio.hive.Location;

import java.util.List;

public class WaypointCellTileDataFetcher extends MapTileDataFetcher<WaypointCell, Waypoint> {

    public WaypointCellTileDataFetcher(HMTileDownloader tileDownloader) {
        // The string "waypoint" and the value 16 are passed unchanged to the shared fetcher base,
        // along with a fresh parser.
        super(tileDownloader, "waypoint", 16,
                new WaypointMapTileParser());
    }
    
    @Override
    protected Location getLocationForDatum(Waypoint datum) {
        // Cell placement uses latitude and longitude only, and altitude plays no part.
        return new Location(datum.location.latitude, datum.location.longitude);
    }

    @Override
    protected WaypointCell[] createCellDatas(List<Waypoint>[] datumsByCell) {
        // Create a WaypointCell for each cell.
        
        WaypointCell[] waypointCells = new WaypointCell[datumsByCell.length];
        for (int i = 0; i < waypointCells.length; i++) {
            // Output index i holds the waypoints of input list i, and an empty list still yields a
            // cell, so the result length always equals datumsByCell.length.
            waypointCells[i] = new WaypointCell();

            List<Waypoint> cellData = datumsByCell[i];
            waypointCells[i].waypoints = cellData.toArray(new Waypoint[cellData.size()]);
        }

        return waypointCells;
    }

}
