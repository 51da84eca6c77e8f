/*
 * Checks the elevation tile provider against elevation blocks and buildings seeded in the
 * replacement server's Store. Most tests ask the factory's provider for a Tile centred on a
 * location and read Elevation values at chosen points. With Config's hive data feature on, the
 * same checks go through the gRPC service. One test stops the server to get a null result, one
 * places four blocks around a zoom-16 tile corner, and one parses a raw downloaded tile to read a
 * single cell.
 */
package com.torrorio.android.torrorio.data.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.TestSupport;
import com.torrorio.android.torrorio.data.HMTileUtils;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.api.nano.Api;
import com.torrorio.hive.api.nano.Elevation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;
import server.Store;

/**
 * Elevation for an area comes from the server's elevation: ground and cover, classed BUILDING
 * inside a building, over the HTTP tiles (merged across tile edges) and, with hive data on, over
 * gRPC, which gives no data while the service is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class ElevationTileDataProviderFactoryTest extends BackendTest {
    @Test
    public void elevationTilesCarryTheServersGroundCoverAndBuildings() {
        // The hive data feature is not switched on here.
        assertElevationAround(37.5000, -122.3000);
    }

    @Test
    public void hiveDataTakesElevationFromTheElevationService() {
        Config.getInstance().setIsFeatureHiveDataEnabled(true);
        // The same assertions as the HTTP test, made with the hive data feature on and around
        // another point.
        assertElevationAround(37.5100, -122.2900);
    }

    @Test
    public void unreachableElevationServiceGivesNoDataUntilItIsBack() {
        Config.getInstance().setIsFeatureHiveDataEnabled(true);
        final Tile tile = new Tile(Area.areaWithCenter(new Location(37.5500, -122.2400), 50), TileUtils.getDefaultTileResolution());
        // The server is down only for this one call; restarting it in finally keeps it running for
        // later tests even if the assertion fails.
        ReplacementServer.stop();
        try {
            assertNull(ElevationTileDataProviderFactory.getInstance().getTileDataProvider().provideTileData(tile));
        } finally {
            ReplacementServer.start();
        }
        // The provider may keep returning null for a while after the restart, so it is polled for
        // up to 20 seconds.
        TestSupport.waitFor("the elevation service", () -> ElevationTileDataProviderFactory.getInstance().getTileDataProvider().provideTileData(tile) != null);
    }

    @Test
    public void elevationAcrossElevationTileEdgesComesFromEachTile() {
        int[] tile = HMTileUtils.getTileNumbers(37.5200, -122.2800, 16);
        // Zoom 16 has 65536 tiles per axis: x / 65536 * 360 - 180 is the tile's west edge, and
        // atan(sinh(π(1 - 2y/65536))) its north edge, so the two values give the tile's north-west
        // corner.
        double edgeLongitude = tile[0] / 65536.0 * 360 - 180;
        double edgeLatitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tile[1] / 65536.0))));
        double d = 0.0005;
        // Four blocks of 0.0005 degrees, one per quadrant around the corner, each with ground and
        // cover equal to its number: south-west 1, south-east 2, north-west 3, north-east 4, so
        // they lie in four different tiles.
        Store.seedElevation(edgeLatitude - d, edgeLongitude - d, edgeLatitude, edgeLongitude, 1, 1);
        Store.seedElevation(edgeLatitude - d, edgeLongitude, edgeLatitude, edgeLongitude + d, 2, 2);
        Store.seedElevation(edgeLatitude, edgeLongitude - d, edgeLatitude + d, edgeLongitude, 3, 3);
        Store.seedElevation(edgeLatitude, edgeLongitude, edgeLatitude + d, edgeLongitude + d, 4, 4);

        Location corner = new Location(edgeLatitude, edgeLongitude);
        TileData<Elevation> data = ElevationTileDataProviderFactory.getInstance().getTileDataProvider()
                .provideTileData(new Tile(Area.areaWithCenter(corner, 60), TileUtils.getDefaultTileResolution()));

        // Probes 0.0001 degrees off the corner in each direction; each must read its own block's
        // value, so data from all four tiles has to be merged.
        double o = 0.0001;
        assertEquals(1, data.getData(new Location(edgeLatitude - o, edgeLongitude - o)).ground, 0.001);
        assertEquals(2, data.getData(new Location(edgeLatitude - o, edgeLongitude + o)).ground, 0.001);
        assertEquals(3, data.getData(new Location(edgeLatitude + o, edgeLongitude - o)).ground, 0.001);
        assertEquals(4, data.getData(new Location(edgeLatitude + o, edgeLongitude + o)).ground, 0.001);
    }

    @Test
    public void plainElevationTilesReadBackWithCoverNeverBelowGround() {
        // The block is seeded with cover 5 below ground 7; the read-back cover of 7 shows cover is
        // raised to ground.
        Store.seedElevation(37.5390, -122.2610, 37.5410, -122.2590, 7, 5);
        int[] tile = HMTileUtils.getTileNumbers(37.5400, -122.2600, 16);
        int[] cell = new int[2];
        // getCellNumbers fills cell with the cell's indices within its tile.
        HMTileUtils.getCellNumbers(37.5400, -122.2600, cell);

        // The raw bytes are downloaded and parsed directly, without the provider.
        byte[] bytes = HMElevationTileDownloader.getInstance().download("elevation", 16, tile[0], tile[1], 0, 0, 0);
        HMElevationTileStore store = new HMElevationTileParser().parse(bytes, tile[0], tile[1]);

        Elevation elevation = new Elevation();
        // populateElevation returns true when the cell holds data.
        assertTrue(store.populateElevation(elevation, cell[0], cell[1]));
        assertEquals(Api.Classification_LAND, elevation.classification);
        assertEquals(7, elevation.ground, 0.001);
        assertEquals(7, elevation.cover, 0.001);
    }

    /**
     * Seeds a 0.004-degree square with ground 12.5 and cover 14, plus a 30-high building of 0.0002
     * by 0.0003 degrees with its south-west corner at the point. The roof point sits in the
     * building's middle, so its cover is 12.5 + 30 = 42.5 and it is classed BUILDING. The lawn
     * point lies 0.0003 degrees south-west, outside the building, and keeps LAND and cover 14.
     */
    private static void assertElevationAround(double latitude, double longitude) {
        Store.seedElevation(latitude - 0.002, longitude - 0.002, latitude + 0.002, longitude + 0.002, 12.5, 14);
        Store.seedBuilding("Depot", 30, new double[] {latitude, longitude}, new double[] {latitude + 0.0002, longitude},
                new double[] {latitude + 0.0002, longitude + 0.0003}, new double[] {latitude, longitude + 0.0003});
        Location roofPoint = new Location(latitude + 0.0001, longitude + 0.00015);
        Location lawnPoint = new Location(latitude - 0.0003, longitude - 0.0003);

        TileData<Elevation> data = ElevationTileDataProviderFactory.getInstance().getTileDataProvider()
                .provideTileData(new Tile(Area.areaWithCenter(roofPoint, 120), TileUtils.getDefaultTileResolution()));

        Elevation roof = data.getData(roofPoint);
        assertEquals(Api.Classification_BUILDING, roof.classification);
        assertEquals(12.5, roof.ground, 0.001);
        assertEquals(42.5, roof.cover, 0.001);
        Elevation lawn = data.getData(lawnPoint);
        assertEquals(Api.Classification_LAND, lawn.classification);
        assertEquals(12.5, lawn.ground, 0.001);
        assertEquals(14, lawn.cover, 0.001);
    }
}
