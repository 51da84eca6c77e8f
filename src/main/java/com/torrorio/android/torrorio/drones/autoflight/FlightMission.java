package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.hive.Location3D;

/**
 * A flight mission built from a FlightPath. Callers go through acceptVisitor instead of type
 * checks. Implementations may leave the elevation-corrected coordinates null.
 */
public interface FlightMission {

    /**
     * Dispatch to the appropriate {@link FlightMissionVisitor} method, according the type of
     * mission.
     */
    void acceptVisitor(FlightMissionVisitor visitor);

    /**
     * Get the {@link FlightPath} that defines the mission.
     */
    FlightPath getFlightPath();

    /**
     * Get the elevation adjusted version of the coordinates that defines the mission.
     */
    Location3D[] getElevationCorrectedCoordinates();

    /**
     * Update the coordinates used by the mission with the elevation adjusted version.
     */
    void setElevationCorrectedCoordinates(Location3D[] elevationCorrectedCoordinates);

}
