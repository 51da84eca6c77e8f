/*
 * Models one rectangular grid cell from its southwest and northeast corners, derives the other two
 * corners and the center, and splits the cell into one HivemaggleCellQuadrant per
 * HivemaggleQuadrant constant. getCellQuadrant then maps a location to the quadrant that holds it.
 */
package com.torrorio.android.torrorio.data.hivemaggle;

import com.torrorio.hive.Location;

public class HivemaggleCell {

    private final String identifier;
    private final Location southwestCorner;
    private final Location northeastCorner;

    private final Location northwestCorner;
    private final Location southeastCorner;
    private final Location center;

    private final HivemaggleCellQuadrant[] cellQuadrants;

    HivemaggleCell(String identifier, Location southwestCorner, Location northeastCorner) {
        this.identifier = identifier;
        this.southwestCorner = southwestCorner;
        this.northeastCorner = northeastCorner;

        northwestCorner = new Location(
                northeastCorner.getLatitude(),
                southwestCorner.getLongitude()
        );
        southeastCorner = new Location(
                southwestCorner.getLatitude(),
                northeastCorner.getLongitude()
        );

        // The center is the plain mean of the corner coordinates; for example, latitudes 37.80 and
        // 37.81 give 37.805.
        center = new Location(
                (southwestCorner.getLatitude() + northeastCorner.getLatitude()) / 2.0,
                (southwestCorner.getLongitude() + northeastCorner.getLongitude()) / 2.0
        );

        // This must run last because each HivemaggleCellQuadrant constructor calls getCenter,
        // getSouthwestCorner and getNortheastCorner on this partly built cell, and those would
        // still be null if it ran earlier.
        HivemaggleQuadrant[] quadrants = HivemaggleQuadrant.values();
        cellQuadrants = new HivemaggleCellQuadrant[quadrants.length];
        for (int i = 0; i < cellQuadrants.length; i++) {
            cellQuadrants[i] = new HivemaggleCellQuadrant(this, quadrants[i]);
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public Location getSouthwestCorner() {
        return southwestCorner;
    }

    public Location getNortheastCorner() {
        return northeastCorner;
    }

    public Location getNorthwestCorner() {
        return northwestCorner;
    }

    public Location getSoutheastCorner() {
        return southeastCorner;
    }

    public Location getCenter() {
        return center;
    }

    /**
     * Returns the first quadrant, in enum declaration order, whose inclusive bounds hold the
     * location, so a point on a shared edge goes to the earlier quadrant and the exact center
     * lands in NORTHWEST. Returns null when the location is outside the cell.
     */
    public HivemaggleCellQuadrant getCellQuadrant(Location location) {
        for (HivemaggleCellQuadrant quadrant : cellQuadrants) {
            if (quadrant.contains(location))
                return quadrant;
        }
        return null;
    }

}
