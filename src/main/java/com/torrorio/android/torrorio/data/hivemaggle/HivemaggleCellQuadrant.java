/*
 * Describes one quarter of a HivemaggleCell as a box in latitude and longitude. The constructor
 * picks the box's southwest and northeast corners from the owning cell's corners and center,
 * according to the quadrant, then derives the other two corners from those, so the cell's corners
 * and center must already be set. contains tests a location against the box, and the identifier
 * joins the cell and quadrant codes.
 */
package com.torrorio.android.torrorio.data.hivemaggle;

import com.torrorio.hive.Location;

public class HivemaggleCellQuadrant {

    private final HivemaggleCell cell;
    private final HivemaggleQuadrant quadrant;

    /**
     * These are not final because they are assigned inside a switch with no default, which the
     * compiler does not treat as covering every path.
     */
    private Location southwestCorner, northeastCorner;
    private final Location northwestCorner;
    private final Location southeastCorner;

    HivemaggleCellQuadrant(HivemaggleCell cell, HivemaggleQuadrant quadrant) {
        this.cell = cell;
        this.quadrant = quadrant;

        // Each case splits the cell at its center. NORTHWEST takes the center latitude up to the
        // north edge and the west edge across to the center longitude, and SOUTHEAST is its
        // mirror. A null quadrant throws NullPointerException here.
        switch (quadrant) {
            case NORTHWEST:
                southwestCorner = new Location(
                        cell.getCenter().getLatitude(),
                        cell.getSouthwestCorner().getLongitude()
                );
                northeastCorner = new Location(
                        cell.getNortheastCorner().getLatitude(),
                        cell.getCenter().getLongitude()
                );
                break;
            case NORTHEAST:
                southwestCorner = cell.getCenter();
                northeastCorner = cell.getNortheastCorner();
                break;
            case SOUTHEAST:
                southwestCorner = new Location(
                        cell.getSouthwestCorner().getLatitude(),
                        cell.getCenter().getLongitude()
                );
                northeastCorner = new Location(
                        cell.getCenter().getLatitude(),
                        cell.getNortheastCorner().getLongitude()
                );
                break;
            case SOUTHWEST:
                southwestCorner = cell.getSouthwestCorner();
                northeastCorner = cell.getCenter();
                break;
        }

        // These are built from the two corners chosen above, so they rely on the switch having set
        // both.
        northwestCorner = new Location(
                northeastCorner.getLatitude(),
                southwestCorner.getLongitude()
        );
        southeastCorner = new Location(
                southwestCorner.getLatitude(),
                northeastCorner.getLongitude()
        );
    }


    public HivemaggleCell getCell() {
        return cell;
    }

    public HivemaggleQuadrant getQuadrant() {
        return quadrant;
    }

    /**
     * For example, cell "C2" with NORTHEAST gives "C2NE".
     */
    public String getIdentifier() {
        return cell.getIdentifier() + quadrant.getIdentifier();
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

    /**
     * All four bounds are inclusive, so a point on an edge shared with a neighbouring quadrant or
     * cell is contained in both. HivemaggleCell.getCellQuadrant resolves this by taking the first
     * match.
     */
    public boolean contains(Location location) {
        return location.getLatitude() >= southwestCorner.getLatitude()
                && location.getLatitude() <= northeastCorner.getLatitude()
                && location.getLongitude() >= southwestCorner.getLongitude()
                && location.getLongitude() <= northeastCorner.getLongitude();
    }

}
