/*
 * Builds a back-and-forth survey route over one quadrant of a cell, and can add points along any
 * path so that no gap exceeds a given distance. The constructor takes the cell quadrant and sets
 * altitude to 80. getPathCoordinates picks a starting corner and sweep directions from the
 * quadrant, lays out 24 points of alternating long and short legs, and gives each point the
 * altitude held at call time. interpolatePathGivenMaxDistance works on whatever path is passed in,
 * splitting long segments and blending altitude between their ends.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCellQuadrant;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleQuadrant;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;

import java.util.ArrayList;
import java.util.List;

public class HivemaggleFlightPath implements FlightPath {

  /**
   * Twelve long legs of 500 joined by short legs of 61 give the 24-point pattern built in
   * getPathCoordinates.
   */
  private static final int LONG_LEG_COUNT = 12;
  private static final double LONG_LEG_LENGTH = 500.0;
  private static final int SHORT_LEG_COUNT = 11;
  private static final double SHORT_LEG_LENGTH = 61.0;

  private static final double DEFAULT_ALTITUDE = 80.0;

  private double altitude;

  private HivemaggleCellQuadrant cellQuadrant;

  public HivemaggleFlightPath(HivemaggleCellQuadrant cellQuadrant) {
    this.cellQuadrant = cellQuadrant;

    this.altitude = DEFAULT_ALTITUDE;
  }

  public HivemaggleCellQuadrant getCellQuadrant() {
    return cellQuadrant;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  @Override
  public Location3D[] getPathCoordinates() {
    // Double.MAX_VALUE is not below LONG_LEG_LENGTH, so the subdivision step is skipped and only
    // the 24 pattern points come back.
    return getPathCoordinates(Double.MAX_VALUE);
  }

  @Override
  public Location3D[] interpolatePathGivenMaxDistance(Location3D[] path,
      double maxDistanceBetweenCoordinates) {

    List<Location3D> interpolatedPath = new ArrayList<Location3D>();

    // The first point is always kept, so the path must hold at least one point or this line
    // throws.
    interpolatedPath.add(path[0]);

    for (int index = 1; index < path.length; index++) {
      double distance = LocationUtils.distanceBetween(path[index - 1], path[index]);

      if (distance <= maxDistanceBetweenCoordinates) {
        interpolatedPath.add(path[index]);
      } else {
        // E.g. a 500 segment with a maximum of 200 gives ceil(2.5) = 3 pieces of 166.67: new
        // points at 166.67 and 333.33, then the original end point.
        int numberOfInterpolatedPoints =
            (int) Math.ceil(distance / maxDistanceBetweenCoordinates);

        double interpolationBearing =
            LocationUtils.bearingBetween(path[index - 1], path[index]);
        double distanceBetweenInterpolatedPoints =
            LocationUtils.distanceBetween(path[index - 1], path[index]) /
            numberOfInterpolatedPoints;
        double altitudeChangeBetweenInterpolatedPoints =
            (path[index].getAltitude() - path[index - 1].getAltitude()) /
            numberOfInterpolatedPoints;

        for (int indexI = 1; indexI <= numberOfInterpolatedPoints; indexI++) {
          if (indexI == numberOfInterpolatedPoints) {
            // The last step reuses the original point instead of a computed one, so segment ends
            // stay exact.
            interpolatedPath.add(path[index]);
          } else {
            Location twoDimensionalCoordinate = LocationUtils
                .destGivenDistanceAndBearingFromStartLatLon(path[index - 1],
                    indexI * distanceBetweenInterpolatedPoints, interpolationBearing);
            interpolatedPath.add(new Location3D(twoDimensionalCoordinate.getLatitude(),
                twoDimensionalCoordinate.getLongitude(),
                path[index - 1].getAltitude() + indexI * altitudeChangeBetweenInterpolatedPoints
            ));
          }
        }
      }
    }

    return interpolatedPath.toArray(new Location3D[interpolatedPath.size()]);
  }

  private Location3D[] getPathCoordinates(double maximumDistanceBetweenCoordinates) {
    HivemaggleQuadrant quadrant = cellQuadrant.getQuadrant();

    // Southern quadrants sweep north (bearing 0) and the others south; western quadrants run long
    // legs west (-90) and the others east, starting from the corner the switch below picks, e.g.
    // the northeast one for NORTHWEST.
    double verticalBearing = (quadrant == HivemaggleQuadrant.SOUTHWEST ||
                              quadrant == HivemaggleQuadrant.SOUTHEAST) ? 0 : 180;
    double initialHorizontalBearing = (quadrant == HivemaggleQuadrant.NORTHWEST ||
                                       quadrant == HivemaggleQuadrant.SOUTHWEST) ? -90 : 90;
    Location hiveStart;

    switch(quadrant) {
    case NORTHWEST:
      hiveStart = cellQuadrant.getNortheastCorner();
      break;
    case NORTHEAST:
      hiveStart = cellQuadrant.getNorthwestCorner();
      break;
    case SOUTHWEST:
      hiveStart = cellQuadrant.getSoutheastCorner();
      break;
    case SOUTHEAST:
      hiveStart = cellQuadrant.getSouthwestCorner();
      break;
    default:
      // Any other quadrant value starts at the cell centre and sweeps south with eastward long
      // legs.
      hiveStart = cellQuadrant.getCell().getCenter();
      break;
    }

    List<Location> path = new ArrayList<Location>();

    for (int index = 0; index < (LONG_LEG_COUNT * 2); index++) {
      // Indices 0 and 3 of each group of four sit on the start column, placed straight from
      // hiveStart at (index / 2) * 61 so that column does not drift; index 1 runs a long leg
      // across and index 2 steps one short leg along the far side. E.g. index 4 lies at 122 and
      // index 7 at 183; the last, 23, lies at 671.
      if (index % 4 == 0 || index % 4 == 3) {
        path.add(LocationUtils.destGivenDistanceAndBearingFromStartLatLon(
            hiveStart, (index / 2) * SHORT_LEG_LENGTH, verticalBearing));
      } else if (index % 4 == 1) {
        path.add(LocationUtils.destGivenDistanceAndBearingFromStartLatLon(
            path.get(index - 1), LONG_LEG_LENGTH, initialHorizontalBearing));
      } else if (index % 4 == 2) {
        path.add(LocationUtils.destGivenDistanceAndBearingFromStartLatLon(
            path.get(index - 1), SHORT_LEG_LENGTH, verticalBearing));
      }
    }

    // Only for spacings below the long leg length: a segment shorter than the spacing is kept,
    // otherwise it is cut into ceil(length / spacing) equal parts whose last point is computed
    // from the start rather than copied from the end.
    if (maximumDistanceBetweenCoordinates < LONG_LEG_LENGTH) {
      List<Location> updatedPath = new ArrayList<Location>();

      updatedPath.add(path.get(0));

      for (int index = 1; index < path.size(); index++) {
        Location start = path.get(index - 1);
        Location end = path.get(index);

        double length = LocationUtils.distanceBetween(start, end);
        double bearing = LocationUtils.bearingBetween(start, end);

        if (length < maximumDistanceBetweenCoordinates) {
          updatedPath.add(end);
        } else {
          double subdivisions = Math.ceil(length / maximumDistanceBetweenCoordinates);

          for (int indexSubDivision = 1; indexSubDivision <= subdivisions; indexSubDivision++) {
            Location subDivisionPoint = LocationUtils
                .destGivenDistanceAndBearingFromStartLatLon(start,
                    length / subdivisions * indexSubDivision, bearing);
            updatedPath.add(subDivisionPoint);
          }
        }
      }

      path = updatedPath;
    }

    Location3D[] hivemagglePath = new Location3D[path.size()];

    for (int index = 0; index < path.size(); index++) {
      hivemagglePath[index] = new Location3D(
          path.get(index).getLatitude(),
          path.get(index).getLongitude(),
          altitude
      );
    }

    return hivemagglePath;
  }
}
