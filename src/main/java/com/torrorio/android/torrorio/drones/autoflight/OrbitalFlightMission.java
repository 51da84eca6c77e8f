/*
 * Holds settings for circling an OrbitalFlightPath: how long one orbit takes, a heading mode that
 * starts at FacingCenter and a direction that starts clockwise. Angular and linear speed are
 * derived from secondsPerOrbit and the path's radius on each call, so they follow later changes to
 * either. Elevation-corrected coordinates are stored when other code sets them, and acceptVisitor
 * dispatches to the visitor's overload for this type.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.hive.Location3D;

public class OrbitalFlightMission implements FlightMission {

  public enum Heading {
    FacingCenter,
    FacingOutward,
    LookingBackwardsAlongCircle,
    LookingForwardsAlongCircle,
    ControlledByRemoteController,
    UsingInitialHeading,
  }

  /**
   * Stays 0.0 until set, which both derived speeds below have to cope with.
   */
  private double secondsPerOrbit;
  private Heading heading;
  private boolean isClockwiseDirection = true;
  private final OrbitalFlightPath orbitalFlightPath;
  private Location3D[] elevationCorrectedCoordinates;

  public OrbitalFlightMission(OrbitalFlightPath orbitalFlightPath) {
    this.orbitalFlightPath = orbitalFlightPath;

    this.heading = Heading.FacingCenter;
  }

  public double getSecondsPerOrbit() {
    return secondsPerOrbit;
  }

  public void setSecondsPerOrbit(double secondsPerOrbit) {
    this.secondsPerOrbit = secondsPerOrbit;
  }

  public double getDegreesPerSecond() {
    // E.g. 30 seconds gives 12 degrees per second; with 0.0 the double division yields Infinity.
    return 360 / secondsPerOrbit;
  }

  public Heading getHeading() {
    return heading;
  }

  public boolean getIsClockwiseDirection() {
    return isClockwiseDirection;
  }

  public void setIsClockwiseDirection(boolean isClockwiseDirection) {
    this.isClockwiseDirection = isClockwiseDirection;
  }

  public OrbitalFlightPath getOrbitalFlightPath() {
    return orbitalFlightPath;
  }

  public double getLinearSpeed() {
    // Circumference over orbit time, e.g. radius 50 and 60 seconds give about 5.24; zero time
    // returns NaN instead of Infinity.
    return secondsPerOrbit == 0.0 ? Double.NaN :
        (2 * Math.PI * orbitalFlightPath.getRadius()) / secondsPerOrbit;
  }

  @Override
  public FlightPath getFlightPath() {
    return orbitalFlightPath;
  }

  @Override
  public void setElevationCorrectedCoordinates(Location3D[] elevationCorrectedCoordinates) {
    this.elevationCorrectedCoordinates = elevationCorrectedCoordinates;
  }

  @Override
  public Location3D[] getElevationCorrectedCoordinates() {
    return elevationCorrectedCoordinates;
  }

  @Override
  public void acceptVisitor(FlightMissionVisitor visitor) {
    visitor.visitFlightMission(this);
  }
}
