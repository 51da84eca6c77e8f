/*
 * Describes a square patch of ground as an origin Location plus a side length and east/north
 * offsets in meters, with corners and center found by offsetting the origin. Equality, hashing and
 * the string descriptor compare the origin and millimetre-truncated copies of the three distances,
 * so the same patch built from two different origins is not equal to itself. The delta helpers
 * convert between locations and the area's southwest corner for tile lookups and grid
 * normalization.
 */
package com.torrorio.hive;

public class Area {
    private final Location origin;
    private final double length;
    private final double horizontalOffset;
    private final double verticalOffset;

    /**
     * Length and offsets times 1000 cast to long, truncating toward zero: a length of 57.6009
     * becomes 57600, so values closer than a millimetre compare equal.
     */
    private final long preciseLength;
    private final long preciseHorizontalOffset;
    private final long preciseVerticalOffset;
    private static final int PRECISION = 3;

    public Area(Location origin, double length, double horizontalOffset, double verticalOffset) {
        this.origin = origin;
        this.length = length;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;

        double multiplier = Math.pow(10, PRECISION);
        this.preciseLength = (long)(length * multiplier);
        this.preciseHorizontalOffset = (long)(horizontalOffset * multiplier);
        this.preciseVerticalOffset = (long)(verticalOffset * multiplier);
    }

    public Location getOrigin() {
        return origin;
    }

    public double getLength() {
        return length;
    }

    public double getHorizontalOffset() {
        return horizontalOffset;
    }

    public double getVerticalOffset() {
        return verticalOffset;
    }

    public Location getSouthwestCorner() {
        return origin.getLocationWithOffset(horizontalOffset, verticalOffset);
    }

    public Location getNortheastCorner() {
        return origin.getLocationWithOffset(horizontalOffset + length, verticalOffset + length);
    }

    public Location getCenter() {
        double halfLength = length / 2;
        return origin.getLocationWithOffset(horizontalOffset + halfLength, verticalOffset + halfLength);
    }

    /**
     * The square is half-open: its southwest edges count as inside and its northeast edges do not,
     * so touching areas on the same origin do not both claim their shared edge.
     */
    public boolean isInside(Location location) {
        double horizontalDeltaMeters = getHorizontalDeltaInMetersToLocation(location);
        if (horizontalDeltaMeters < 0 || horizontalDeltaMeters >= length) {
            return false;
        }

        double verticalDeltaMeters = getVerticalDeltaInMetersToLocation(location);
        if (verticalDeltaMeters < 0 || verticalDeltaMeters >= length) {
            return false;
        }

        return true;
    }

    /**
     * Meters from the area's southwest corner to the location, scaled at the origin's latitude;
     * the From variants below measure from the given location to that corner at the location's
     * latitude instead.
     */
    double getHorizontalDeltaInMetersToLocation(Location location) {
        return this.origin.getHorizontalDeltaInMeters(location) - this.horizontalOffset;
    }

    double getVerticalDeltaInMetersToLocation(Location location) {
        return this.origin.getVerticalDeltaInMeters(location) - this.verticalOffset;
    }

    double getHorizontalDeltaInMetersFromLocation(Location location) {
        return location.getHorizontalDeltaInMeters(this.origin) + this.horizontalOffset;
    }

    double getVerticalDeltaInMetersFromLocation(Location location) {
        return location.getVerticalDeltaInMeters(this.origin) + this.verticalOffset;
    }

    @SuppressWarnings("unused")
    double getHorizontalDeltaInMetersToArea(Area area) {
        return this.origin.getHorizontalDeltaInMeters(area.origin) - this.horizontalOffset + area.horizontalOffset;
    }

    @SuppressWarnings("unused")
    double getVerticalDeltaInMetersToArea(Area area) {
        return this.origin.getVerticalDeltaInMeters(area.origin) - this.verticalOffset + area.verticalOffset;
    }

    /**
     * Offsets of minus half the length put the center on the given point: length 10 gives offsets
     * -5 and -5.
     */
    public static Area areaWithCenter(Location center, double length) {
        double halfLength = (-1f * length) / 2;
        return new Area(center, length, halfLength, halfLength);
    }

    public String getUniqueStringDescriptor() {
        return origin.getUniqueStringDescriptor() + "_" + preciseLength + "_" + preciseHorizontalOffset + "_" + preciseVerticalOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Area area = (Area) o;

        if (preciseLength != area.preciseLength) return false;
        if (preciseHorizontalOffset != area.preciseHorizontalOffset) return false;
        if (preciseVerticalOffset != area.preciseVerticalOffset) return false;
        return origin.equals(area.origin);

    }

    @Override
    public int hashCode() {
        int result = origin.hashCode();
        result = 31 * result + (int) (preciseLength ^ (preciseLength >>> 32));
        result = 31 * result + (int) (preciseHorizontalOffset ^ (preciseHorizontalOffset >>> 32));
        result = 31 * result + (int) (preciseVerticalOffset ^ (preciseVerticalOffset >>> 32));
        return result;
    }
}
