/*
 * Groups parsed places into one PlaceCell message per cell for the "place" data type, with a
 * PlaceMapTileParser turning tile JSON into Place objects.
 */
package com.torrorio.android.torrorio.data.place;

import com.torrorio.android.torrorio.data.HMTileDownloader;
import com.torrorio.android.torrorio.data.MapTileDataFetcher;
import com.torrorio.android.torrorio.data.nano.Place;
import com.torrorio.android.torrorio.data.nano.PlaceCell;
import com.torrorio.hive.Location;

import java.util.List;

public class PlaceCellTileDataFetcher extends MapTileDataFetcher<PlaceCell, Place> {

    public PlaceCellTileDataFetcher(HMTileDownloader tileDownloader) {
        // The string "place" and the value 17 are passed unchanged to the shared fetcher base,
        // together with a fresh parser.
        super(tileDownloader, "place", 17,
                new PlaceMapTileParser());
    }
    
    @Override
    protected Location getLocationForDatum(Place datum) {
        // Cell placement uses only latitude and longitude, and any altitude is ignored.
        return new Location(datum.location.latitude, datum.location.longitude);
    }

    @Override
    protected PlaceCell[] createCellDatas(List<Place>[] datumsByCell) {
        // Create a PlaceCell for each cell, holding the places of that cell.

        PlaceCell[] placeCells = new PlaceCell[datumsByCell.length];
        for (int i = 0; i < placeCells.length; i++) {
            // Output index i holds the places of input list i, and an empty list still yields a
            // cell, so the result always has datumsByCell.length entries.
            placeCells[i] = new PlaceCell();

            List<Place> cellData = datumsByCell[i];
            placeCells[i].places = cellData.toArray(new Place[cellData.size()]);
        }

        return placeCells;
    }

}
