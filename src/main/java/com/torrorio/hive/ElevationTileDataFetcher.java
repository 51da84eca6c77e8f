/*
 * Fetches elevation values for one tile over a blocking gRPC stream and packs them into dense tile
 * data. The tile's southwest corner, side length and resolution form the request; streamed values
 * fill an array sized to the tile's cell count in arrival order, which HardTileData later indexes
 * as rows.
 */
package com.torrorio.hive;

import com.torrorio.hive.api.nano.Elevation;
import com.torrorio.hive.api.nano.ElevationServiceGrpc;
import com.torrorio.hive.api.nano.Geographic;
import com.torrorio.hive.api.nano.TileDataRequest;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.util.Iterator;

public class ElevationTileDataFetcher implements TileDataProvider<Elevation> {
    private final ElevationServiceGrpc.ElevationServiceBlockingStub blockingStub;

    public ElevationTileDataFetcher(final ManagedChannel channel) {
        this.blockingStub = ElevationServiceGrpc.newBlockingStub(channel);
    }

    @Override
    public TileData<Elevation> provideTileData(Tile tile) {
        Geographic.Coordinate origin = new Geographic.Coordinate();
        // Same point as Area.getSouthwestCorner, computed inline.
        Location southwestCorner = tile.getArea().getOrigin().getLocationWithOffset(tile.getArea().getHorizontalOffset(), tile.getArea().getVerticalOffset());
        origin.latitude = southwestCorner.getLatitude();
        origin.longitude = southwestCorner.getLongitude();

        Geographic.Area area = new Geographic.Area();
        area.origin = origin;
        area.lengthInMeters = tile.getArea().getLength();

        TileDataRequest request = new TileDataRequest();
        request.geographicArea = area;
        request.resolution = tile.getResolutionInMeters();

        int numberOfCells = tile.getNumberOfCells();
        Elevation[] elevations = new Elevation[numberOfCells];
        int elevationIndex = 0;
        try {
            Iterator<Elevation> elevationIterator = this.blockingStub.getTileData(request);
            // Stops at the cell count so extra values are ignored; if the stream ends early, the
            // remaining slots stay null and lookups there return null.
            while (elevationIterator.hasNext() && elevationIndex != numberOfCells) {
                elevations[elevationIndex++] = elevationIterator.next();
            }
        } catch (StatusRuntimeException e) {
            // Unreachable or failed: no data, as a failed tile download gives.
            return null;
        }

        return new HardTileData<>(tile, elevations);
    }
}
