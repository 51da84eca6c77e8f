/*
 * Checks the circle OrbitalFlightPath generates for radius 100 and altitude 30 around a fixed
 * centre, and its interpolation with a maximum spacing. Distances are measured with
 * android.location.Location.distanceBetween, an Android call that needs the Robolectric runner.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.torrorio.hive.Location3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrbitalFlightPathTest {

    private static final double LATITUDE = 37.6;
    private static final double LONGITUDE = -122.4;

    @Test
    public void circleIsClosedAtItsRadiusAndInterpolatedWithinTheGivenSpacing() {
        OrbitalFlightPath path = path(100);
        Location3D[] circle = path.getPathCoordinates();
        Location3D[] dense = path.interpolatePathGivenMaxDistance(circle, 5);

        // 46 entries: 45 points, then the first repeated as the same object to close the circle.
        assertEquals(46, circle.length);
        assertSame(circle[0], circle[circle.length - 1]);
        // Each interpolated point must lie within 0.5 of radius 100 and keep altitude 30.
        // Neighbours must be at most 5.05 apart, a margin of 0.05 over the spacing of 5.
        for (int i = 0; i < dense.length; i++) {
            assertEquals(100, distance(LATITUDE, LONGITUDE, dense[i]), 0.5);
            assertEquals(30, dense[i].getAltitude(), 0);
            if (i > 0) {
                assertTrue(distance(dense[i - 1].getLatitude(), dense[i - 1].getLongitude(), dense[i]) <= 5.05);
            }
        }
        assertTrue(dense.length > circle.length);
    }

    @Test
    public void pathWithMixedAltitudesCannotBeInterpolated() {
        OrbitalFlightPath path = path(100);
        Location3D[] circle = path.getPathCoordinates();
        // Raising one point to 45 gives the path mixed altitudes, for which interpolation returns
        // null.
        circle[3] = new Location3D(circle[3].getLatitude(), circle[3].getLongitude(), 45);

        assertNull(path.interpolatePathGivenMaxDistance(circle, 5));
    }

    private static OrbitalFlightPath path(double radius) {
        OrbitalFlightPath path = new OrbitalFlightPath();
        path.setCenter(new com.torrorio.hive.Location(LATITUDE, LONGITUDE));
        path.setRadius(radius);
        path.setAltitude(30);
        return path;
    }

    /**
     * Returns the distance in metres that distanceBetween writes into result[0].
     */
    private static double distance(double latitude, double longitude, Location3D to) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, to.getLatitude(), to.getLongitude(), result);
        return result[0];
    }
}
