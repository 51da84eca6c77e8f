/*
 * Geographic helpers. They format coordinates, turn meter offsets into degree offsets, and project
 * a destination from a start, distance and bearing on a spherical Earth. They also wrap
 * out-of-range coordinates, read the device location, and convert between decimal degrees and
 * rational degree/minute/second strings. The hive Location overloads copy latitude and longitude
 * into Android Location objects and delegate.
 */
package com.torrorio.android.torrorio.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;

import java.text.DecimalFormat;

public class LocationUtils {

    private static final String TAG = "LocationUtils";

    /**
     * Mean Earth radius, used to turn a distance along the surface into an angle on the sphere.
     */
    public static final double EARTH_RADIUS_METERS = 6371000;

    /**
     * Example: (-12.3456, 45.6, 0) gives "12.346 S 45.600 E". The hemisphere letter replaces the
     * sign, and a zero altitude is left out, while any other altitude is appended using Config's
     * distance text.
     */
    public static String toString(double latitude, double longitude, double altitude) {
        DecimalFormat geodeticFormat = new DecimalFormat("0.000");
        StringBuilder builder = new StringBuilder();
        builder.append(geodeticFormat.format(Math.abs(latitude)));
        builder.append(latitude>=0? " N ":" S ");
        builder.append(geodeticFormat.format(Math.abs(longitude)));
        builder.append(longitude>=0?" E":" W");
        if (altitude != 0.0) {
            builder.append(' ');
            builder.append(Config.getInstance().distanceText(altitude));
        }
        return builder.toString();
    }

    /**
     * Uses about 111,111 m per degree of latitude, so 1000 m becomes about 0.009°.
     */
    static public double deltaLatitudeFromMeters(double delta) {
        return delta / 111111.0;
    }

    /**
     * A degree of longitude shrinks with cos(latitude), so 1000 m at 60° latitude is about 0.018°,
     * twice the equator value. Near the poles the divisor approaches zero and the result grows
     * without bound.
     */
    static public double deltaLongitudeFromMetersAndLatitude(double delta, double latitude) {
        return delta / (111111.0 * Math.cos(Math.toRadians(latitude)));
    }

    /**
     * Uses the spherical great-circle destination formula, with bearing in degrees clockwise from
     * north. Example: bearing 0 and 1000 m moves the latitude north by 1000/6371000 rad (about
     * 0.009°) and leaves the longitude unchanged, since sin(0) is 0. The longitude is returned as
     * computed, without passing through longitudeModulo.
     */
    public static Location destGivenDistanceAndBearingFromStartLatLon(Location startLoc, double distanceInMeters, double bearingInAngles) {
        if (distanceInMeters != 0) { // skip the calculation when there is no movement
            Location endLoc = new Location("destination");
            double bearingInRad = Math.toRadians(bearingInAngles);

            double angularDistance = distanceInMeters / EARTH_RADIUS_METERS;

            double startLoc_lat_rad = Math.toRadians(startLoc.getLatitude());
            double destination_lat_rad = Math.asin(Math.sin(startLoc_lat_rad) * Math.cos(angularDistance) +
                    Math.cos(startLoc_lat_rad) * Math.sin(angularDistance) * Math.cos(bearingInRad));

            double destination_lat = Math.toDegrees(destination_lat_rad);
            endLoc.setLatitude(destination_lat);

            double startLoc_lng_rad = Math.toRadians(startLoc.getLongitude());
            double destination_lng_rad = startLoc_lng_rad + Math.atan2(Math.sin(bearingInRad) *
                    Math.sin(angularDistance) * Math.cos(startLoc_lat_rad), Math.cos(angularDistance) - Math.sin(startLoc_lat_rad) *
                    Math.sin(destination_lat_rad));

            double destination_lng = Math.toDegrees(destination_lng_rad);
            endLoc.setLongitude(destination_lng);
            return endLoc;
        }
        // A zero distance returns the very same startLoc object, not a copy.
        return startLoc;
    }

    /**
     * Only latitude and longitude are carried over, and a new hive Location is built even when the
     * distance is zero.
     */
    public static com.torrorio.hive.Location destGivenDistanceAndBearingFromStartLatLon(com.torrorio.hive.Location startLoc, double distanceInMeters, double bearingInAngles) {
        Location sl = new Location("start");
        sl.setLatitude(startLoc.getLatitude());
        sl.setLongitude(startLoc.getLongitude());
        Location dl = destGivenDistanceAndBearingFromStartLatLon(sl, distanceInMeters, bearingInAngles);
        return new com.torrorio.hive.Location(dl.getLatitude(), dl.getLongitude());
    }

    /**
     * Uses Android's Location.distanceTo, which works on the WGS84 ellipsoid rather than a sphere,
     * so it can differ slightly from the projection above.
     */
    public static double distanceBetween(com.torrorio.hive.Location startLocation, com.torrorio.hive.Location endLocation) {
        Location sl = new Location("startLocation");
        sl.setLatitude(startLocation.getLatitude());
        sl.setLongitude(startLocation.getLongitude());
        Location el = new Location("endLocation");
        el.setLatitude(endLocation.getLatitude());
        el.setLongitude(endLocation.getLongitude());
        return sl.distanceTo(el);
    }

    /**
     * Returns the initial bearing in degrees east of true north from Location.bearingTo; bearings
     * west of north come back negative.
     */
    public static double bearingBetween(com.torrorio.hive.Location startLocation, com.torrorio.hive.Location endLocation) {
        Location sl = new Location("startLocation");
        sl.setLatitude(startLocation.getLatitude());
        sl.setLongitude(startLocation.getLongitude());
        Location el = new Location("endLocation");
        el.setLatitude(endLocation.getLatitude());
        el.setLongitude(endLocation.getLongitude());

        return sl.bearingTo(el);
    }

    /**
     * Example: gpsModulo(-95, 90) gives 85, and gpsModulo(190, 180) gives -170. Each side is
     * corrected at most once, so a value more than one full span (2 × maxAbsValue) past the limit
     * stays out of range.
     */
    public static double gpsModulo(double value, double maxAbsValue) {
        // wraps a value that lies just outside [-maxAbsValue, maxAbsValue] back into range
        double output =  value;

        if (value < -maxAbsValue) {
            output =  maxAbsValue + (value + maxAbsValue);
        }

        if (output > maxAbsValue) {
            output = -maxAbsValue + (output - maxAbsValue);
        }

        return output;
    }

    public static double latitudeModulo(double latitude) {
        return gpsModulo(latitude, 90);
    }

    public static double longitudeModulo(double longitude) {
        return gpsModulo(longitude, 180);
    }

    // last GPS coordinate known to device
    // inputs: location
    public static void getLastGpsLocation(double[] location) {
        // Writes into the caller's array, which needs at least two slots: index 0 is latitude, 1
        // is longitude and, if there is room, 2 is altitude. When no enabled provider meets fine
        // accuracy, the array is left untouched.
        LocationManager locationManager = (LocationManager) Application.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria gpsCriteria = new Criteria();
        gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        String gpsProvider = locationManager.getBestProvider(gpsCriteria, true);
        if (gpsProvider != null) {
            Location deviceLoc = locationManager.getLastKnownLocation(gpsProvider);
            // Falls back to the network provider's last fix when the chosen provider has none.
            if(deviceLoc == null) {
                    deviceLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (deviceLoc != null) {
                location[0] = deviceLoc.getLatitude();
                location[1] = deviceLoc.getLongitude();
                if(location.length >= 3) {
                    location[2] = deviceLoc.getAltitude();
                }
            } else {
                // give default location
                location[0] = 37.592127;
                location[1] = -122.366913;
                if(location.length >= 3) {
                    location[2] = 0.0;
                }
            }
        }
    }

    /**
     * Asks the best enabled provider for a single fix and returns true if the request was made.
     * False means no provider other than the passive one qualified, and the listener will never be
     * called.
     */
    public static boolean getCurrentGpsLocation(int accuracy, final LocationListener listener) {
        Log.d(TAG, "getCurrentGpsLocation");
        boolean requested = true;

        LocationManager locationManager = (LocationManager) Application.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria gpsCriteria = new Criteria();
        gpsCriteria.setAccuracy(accuracy);
        gpsCriteria.setAltitudeRequired(true);
        gpsCriteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);
        gpsCriteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);

        String gpsProvider = locationManager.getBestProvider(gpsCriteria, true);
        if (!TextUtils.isEmpty(gpsProvider) && !TextUtils.equals(gpsProvider, LocationManager.PASSIVE_PROVIDER)) {

            Log.d(TAG, gpsProvider);

            // With a null looper, Android delivers callbacks on the calling thread's looper, so
            // this must be called from a thread that has one. Each callback is forwarded unchanged
            // to the listener.
            locationManager.requestSingleUpdate(gpsProvider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG, "onLocationChanged");
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    listener.onStatusChanged(provider, status, extras);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    listener.onProviderEnabled(provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    listener.onProviderDisabled(provider);
                }
            }, null);
        } else {
            requested = false;
        }

        return requested;
    }

    /**
     * Parses three comma-separated "num/den" rationals for degrees, minutes and seconds. For
     * example, "10/1,30/1,36/1" with "W" gives 10 + 30/60 + 36/3600 = 10.51, negated to -10.51.
     * Only an exact "S" or "W" after trimming flips the sign, and malformed parts throw from array
     * indexing or Double.parseDouble.
     */
    public static double convertToDegree(String stringDMS, String stringNorthSouthEastWest)
    {
        double result;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        double d0 = Double.parseDouble(stringD[0]);
        double d1 = Double.parseDouble(stringD[1]);
        double d = d0/d1;

        String[] stringM = DMS[1].split("/", 2);
        double m0 = Double.parseDouble(stringM[0]);
        double m1 = Double.parseDouble(stringM[1]);
        double m = m0/m1;

        String[] stringS = DMS[2].split("/", 2);
        double s0 = Double.parseDouble(stringS[0]);
        double s1 = Double.parseDouble(stringS[1]);
        double s = s0/s1;

        result = d + (m/60.0) + (s/3600.0);

        if ((stringNorthSouthEastWest.trim().equals("S")) || (stringNorthSouthEastWest.trim().equals("W"))) {
            result = result * -1.0;
        }

        return result;
    }

    /**
     * Produces the same rational form as convertToDegree reads, but drops the sign, so the caller
     * must supply the hemisphere. Degrees and minutes are truncated to whole numbers and seconds
     * are kept in thousandths; for example, 10.5 gives "10/1,30/1,0/1000".
     */
    public static String convertToDMS(double coord) {
        double output = Math.abs(coord);

        String sOut = Integer.toString((int) output) + "/1,";
        output = output % 1.0;
        output = output * 60.0;
        sOut += Integer.toString((int) output) + "/1,";
        output = output % 1;
        output = output * 60000;
        sOut += Integer.toString((int) output) + "/1000";
        return sOut;
    }

    /**
     * Example: 350 and 10 give differences of 340 and -340; the latter wraps to 20, and the
     * smaller value, 20, is returned. For inputs less than 360 apart the result is the shorter way
     * around and lies in [0, 180].
     */
    public static float getDifferenceBetweenBearings(float bearing_a, float bearing_b) {
        // In general:
        //    bearing_a - bearing_b =/=  bearing_b - bearing_a
        // This function returns a positive value for the difference between 2 bearings
        // One bearing can be negative (orientation values are signed)
        float posDiff = bearing_a - bearing_b;
        float negDiff = bearing_b - bearing_a;
        // wrap negative differences by adding a full turn
        if (posDiff < 0) {
            posDiff = 360 + posDiff;
        }
        if (negDiff < 0) {
            negDiff = 360 + negDiff;
        }
        return Math.min(posDiff, negDiff);
    }

    /**
     * A null input gives null; otherwise the Location has an empty provider name and only latitude
     * and longitude set.
     */
    public static Location latLngToLocation(LatLng latLng) {
        Location segmentStartLocation = null;
        if (latLng != null) {
            segmentStartLocation = new Location("");
            segmentStartLocation.setLatitude(latLng.latitude);
            segmentStartLocation.setLongitude(latLng.longitude);
        }
        return segmentStartLocation;
    }
}
