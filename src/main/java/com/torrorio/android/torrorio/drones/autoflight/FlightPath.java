package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.hive.Location3D;

/**
 * An ordered path of 3D coordinates. The interpolation returns a new array with no gap longer than
 * maxDistance.
 */
public interface FlightPath {

    /**
     * Get ordered sequence of coordinates which make up this flight path.
     */
    Location3D[] getPathCoordinates();

    /**
     * Given an array of coordinates which make up a path, return a new path that connects any gaps
     * to ensure that the distance between any two consecutive coordinates in the path is at most
     * equal to maxDistance.
     */
    Location3D[] interpolatePathGivenMaxDistance(Location3D[] coordinates, double maxDistance);

}
