/*
 * Seeds a building, a place and two waypoints in the replacement server's Store. A new
 * SpriteDataManager is asked for sprites around a point beside the building, and the test waits
 * for its callback. The result, keyed by sprite id, must hold exactly three sprites, with the
 * seeded names, height, four-corner polygon and waypoint altitude.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.TestSupport;
import com.torrorio.hive.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import server.Store;

/**
 * The HUD's sprites come from the server's building (signed), place and waypoint tiles around the
 * drone, and only from the HUD's area.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteDataManagerTest extends BackendTest {
    @Test
    public void hudSpritesAreTheServersBuildingsPlacesAndWaypoints() {
        String buildingId = Store.seedBuilding("Harbor Hall", 25, new double[] {37.5300, -122.2700},
                new double[] {37.5302, -122.2700}, new double[] {37.5302, -122.2697}, new double[] {37.5300, -122.2697});
        String placeId = Store.seedPlace("Harbor Cafe", "g-cafe", 37.5310, -122.2710);
        String waypointId = Store.seedWaypoint(null, 37.5290, -122.2690, 12);
        // This waypoint lies 0.02 degrees north, about 2.2 km away, outside the HUD's area, so the
        // count of three excludes it.
        Store.seedWaypoint(null, 37.5500, -122.2700, 12);

        // An AtomicReference hands the callback's array to the polling thread.
        final AtomicReference<SpriteData[]> sprites = new AtomicReference<>();
        new SpriteDataManager().fetchSpriteData(new Location(37.5301, -122.2702), new SpriteDataManager.FetchCallback() {
            @Override
            public void onSpriteDataFetched(SpriteData[] spriteDatas) {
                sprites.set(spriteDatas);
            }
        });
        TestSupport.waitFor("HUD sprites", () -> sprites.get() != null);

        // Sprites sharing an id would collapse here, so a size of three also means three distinct
        // ids.
        Map<String, SpriteData> byId = new HashMap<>();
        for (SpriteData sprite : sprites.get()) {
            byId.put(sprite.id, sprite);
        }
        assertEquals(3, byId.size());
        BuildingSpriteData building = (BuildingSpriteData) byId.get(buildingId);
        assertEquals("Harbor Hall", building.name);
        assertEquals(25, building.building.height, 0.001);
        assertEquals(4, building.building.polygon.coordinates.length);
        assertEquals("Harbor Cafe", byId.get(placeId).name);
        assertTrue(byId.get(waypointId) instanceof WaypointSpriteData);
        assertEquals(12, byId.get(waypointId).altitude, 0.001);
    }
}
