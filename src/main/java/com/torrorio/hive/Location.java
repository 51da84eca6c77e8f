/*
 * A latitude/longitude point with flat-earth approximations for converting between degree
 * differences and meters. A degree of latitude is fixed at 111111 m and a degree of longitude
 * shrinks by the cosine of this point's latitude, so results are measured from the calling point
 * and a delta can differ slightly from its reverse. Equality and hashing use coordinates truncated
 * to nine decimal places.
 */
package com.torrorio.hive;

public class Location {
    private static final double METERS_PER_DEGREE_LATITUDE = 111111;

    private final double latitude;
    private final double longitude;

    /**
     * Degrees times 10^9 cast to long: latitude 45.1234567891 becomes 45123456789; the largest
     * longitude, 180, becomes 1.8e11, well within long range.
     */
    private final long preciseLatitude;
    private final long preciseLongitude;
    private static final int PRECISION = 9;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        double multiplier = Math.pow(10, Location.PRECISION);
        this.preciseLatitude = (long)(latitude * multiplier);
        this.preciseLongitude = (long)(longitude * multiplier);
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public Location getLocationWithOffset(double horizontalOffsetInMeters, double verticalOffsetInMeters) {
        double verticalOffsetInDegrees = verticalOffsetInMeters / Location.METERS_PER_DEGREE_LATITUDE;
        // Longitude scale is taken at this point's latitude, not at the destination's.
        double horizontalOffsetInDegrees = horizontalOffsetInMeters / this.getMetersPerDegreeLongitude();

        return new Location(this.latitude + verticalOffsetInDegrees, this.longitude + horizontalOffsetInDegrees);
    }

    /**
     * Positive when the other point lies east; the vertical delta below is positive when it lies
     * north.
     */
    public double getHorizontalDeltaInMeters(Location otherLocation) {
        double deltaLongitude = otherLocation.longitude - this.longitude;
        return this.getMetersPerDegreeLongitude() * deltaLongitude;
    }

    public double getVerticalDeltaInMeters(Location otherLocation) {
        double deltaLatitude = otherLocation.latitude - this.latitude;
        return Location.METERS_PER_DEGREE_LATITUDE * deltaLatitude;
    }

    private double getMetersPerDegreeLongitude() {
        return Location.METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(this.latitude));
    }

    public String getUniqueStringDescriptor() {
        return this.preciseLatitude + "_" + this.preciseLongitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;
        if (this.preciseLatitude != location.preciseLatitude) {
            return false;
        } else if (this.preciseLongitude != location.preciseLongitude) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (this.preciseLatitude ^ (this.preciseLatitude >>> 32));
        result = 31 * result + (int) (this.preciseLongitude ^ (this.preciseLongitude >>> 32));
        return result;
    }
}
