package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;

public class OrbitalFlightPath implements FlightPath {

  /**
   * Acts as the largest step between points, so a circle has at least 360 / 8 = 45 points.
   */
  private static final double MINIMUM_DEGREES_BETWEEN_POINTS = 8.0;

  private Location center;
  private double radius;
  private double altitude;

  public Location getCenter() {
    return center;
  }

  public void setCenter(Location center) {
    this.center = center;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  @Override
  public Location3D[] getPathCoordinates() {
    return getPathCoordinates(Double.MAX_VALUE, altitude);
  }

  @Override
  public Location3D[] interpolatePathGivenMaxDistance(Location3D[] path,
      double maxDistanceBetweenCoordinates) {

    // Paths whose points are already closer than the requested spacing are returned unchanged.
    if (!(Math.toDegrees(maxDistanceBetweenCoordinates / radius) >
        MINIMUM_DEGREES_BETWEEN_POINTS)) {
      boolean allPointsAtSameHeight = true;

      for (Location3D coordinate : path) {
        allPointsAtSameHeight = allPointsAtSameHeight &&
            (coordinate.getAltitude() == path[0].getAltitude());
      }

      if (allPointsAtSameHeight) {
        // Rebuilds the circle from center and radius at the first point's altitude; the given
        // positions are discarded.
        path = getPathCoordinates(maxDistanceBetweenCoordinates, path[0].getAltitude());
      } else {
        // Interpolation is only supported when all points share one altitude.
        path = null;
      }
    }

    return path;
  }

  private Location3D[] getPathCoordinates(double maximumDistanceBetweenCoordinates,
      double altitude) {
    // E.g. radius 100 and spacing 10 give 0.1 rad, about 5.73 degrees, so ceil(360 / 5.73) = 63
    // points plus the closing one.
    double maximumDegreesBetweenPoints =
        Math.toDegrees(maximumDistanceBetweenCoordinates / radius);
    double degreesBetweenPoints =
        Math.min(MINIMUM_DEGREES_BETWEEN_POINTS, maximumDegreesBetweenPoints);
    // Rounding up keeps the last gap no wider than the step; in the example above it is 4.77 degrees.
    int numberOfPoints = (int) Math.ceil(360.0 / degreesBetweenPoints);
    double latitudeRadians;
    double longitudeRadians;
    double centerLatitudeRadians;
    double centerLongitudeRadians;
    double bearing;
    // Angular distance of the radius on a sphere with the earth's mean radius in metres.
    double distance = radius / 6.371E06;
    Location3D[] polygonPoints = new Location3D[numberOfPoints + 1];

    centerLatitudeRadians = center.getLatitude() * Math.PI / 180;
    centerLongitudeRadians = center.getLongitude() * Math.PI / 180;

    for (int index = 0; index < numberOfPoints; index++) {
      // Bearing 0 is north and grows clockwise, so points run clockwise from due north.
      bearing = (index * degreesBetweenPoints) * Math.PI / 180.0;

      latitudeRadians =
          Math.asin(Math.sin(centerLatitudeRadians) * Math.cos(distance) +
                    Math.cos(centerLatitudeRadians) * Math.sin(distance) * Math.cos(bearing));
      // Great-circle destination for the angular distance and bearing; both results are turned
      // back into degrees below.
      longitudeRadians =
          centerLongitudeRadians +
          Math.atan2(Math.sin(bearing) * Math.sin(distance) * Math.cos(centerLatitudeRadians),
                     Math.cos(distance) - Math.sin(centerLatitudeRadians) * Math.sin(latitudeRadians)
          );

      latitudeRadians = (latitudeRadians * 180) / Math.PI;
      longitudeRadians = (longitudeRadians * 180) / Math.PI;

      Location3D point = new Location3D(
          latitudeRadians, longitudeRadians, altitude
      );

      polygonPoints[index] = point;
    }

    // Closes the ring: the last element is the same object as the first.
    polygonPoints[numberOfPoints] = polygonPoints[0];

    return polygonPoints;
  }
}
