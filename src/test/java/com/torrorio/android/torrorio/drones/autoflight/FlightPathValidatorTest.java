/*
 * Runs FlightPathValidator on an orbit of radius 100 at altitude 40 around CENTER, passing 4.572
 * for both numeric arguments and CENTER as the last. The validation session must pass and return
 * more coordinates than the orbit has. The altitude update must return one coordinate per orbit
 * point, each still at 40.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The path check and the altitude update of an auto-flight where the elevation service has no
 * data for the area.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightPathValidatorTest {

    private static final Location CENTER = new Location(10.0, -150.0);

    @Test
    public void pathWithoutElevationDataIsCheckedPointByPointAndPasses() {
        OrbitalFlightPath path = orbitAt(CENTER);

        FlightPathValidator.ValidationResult result = new FlightPathValidator()
                .createValidationSession(path, path.getPathCoordinates(), 4.572, 4.572, CENTER)
                .execute();

        assertTrue(result.isValid);
        // More points than the orbit's own shows the path was interpolated before checking.
        assertTrue(result.pathCoordinates.length > path.getPathCoordinates().length);
    }

    @Test
    public void altitudeUpdateWithoutElevationDataKeepsThePathAltitudes() {
        OrbitalFlightPath path = orbitAt(CENTER);

        Location3D[] updated = new FlightPathValidator()
                .updateFlightPathToMaintainAboveGroundAltitude(path, 4.572, CENTER)
                .execute();

        // One output per input point, each at the orbit's altitude of 40 with zero tolerance.
        assertEquals(path.getPathCoordinates().length, updated.length);
        for (Location3D coordinate : updated) {
            assertEquals(40, coordinate.getAltitude(), 0);
        }
    }

    private static OrbitalFlightPath orbitAt(Location center) {
        OrbitalFlightPath path = new OrbitalFlightPath();
        path.setCenter(center);
        path.setRadius(100);
        path.setAltitude(40);
        return path;
    }
}
