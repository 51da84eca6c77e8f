package com.torrorio.hive;

/**
 * A Location with an altitude in meters. Equality and hashing stay those of Location, so the
 * altitude does not take part in them.
 */
public class Location3D extends Location {

    private final double altitude;

    public Location3D(double latitude, double longitude, double altitude) {
        super(latitude, longitude);
        this.altitude = altitude;
    }

    public double getAltitude() {
        return this.altitude;
    }
}
