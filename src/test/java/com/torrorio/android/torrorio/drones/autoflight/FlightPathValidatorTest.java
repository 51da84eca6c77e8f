package com.torrorio.android.torrorio.drones.autoflight;

import static org.junit.Assert.assertTrue;

import com.torrorio.hive.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The path check of an auto-flight where the elevation service has no data for the area.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightPathValidatorTest {

    @Test
    public void pathWithoutElevationDataIsCheckedPointByPointAndPasses() {
        OrbitalFlightPath path = new OrbitalFlightPath();
        Location center = new Location(10.0, -150.0);
        path.setCenter(center);
        path.setRadius(100);
        path.setAltitude(40);

        FlightPathValidator.ValidationResult result = new FlightPathValidator()
                .createValidationSession(path, path.getPathCoordinates(), 4.572, 4.572, center)
                .execute();

        assertTrue(result.isValid);
        assertTrue(result.pathCoordinates.length > path.getPathCoordinates().length);
    }
}
