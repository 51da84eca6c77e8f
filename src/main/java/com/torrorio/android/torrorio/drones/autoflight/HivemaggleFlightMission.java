/*
 * Holds the flight settings for a mission over a HivemaggleFlightPath: speed, camera heading mode
 * and gimbal pitch start at 30 mph, FlightDirection and -65, and each can be changed through its
 * setter. The path is fixed at construction, while elevation-corrected coordinates are stored when
 * other code sets them and read back later. acceptVisitor hands this mission to a
 * FlightMissionVisitor so the visitor's overload for this type runs.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.hive.Location3D;

public class HivemaggleFlightMission implements FlightMission {

  private static final double DEFAULT_SPEED_MPH = 30.0;
  private static final double DEFAULT_GIMBAL_PITCH = -65.0;

  private final HivemaggleFlightPath hivemaggleFlightPath;

  private double speedMph;
  private Heading heading;
  private double gimbalPitch;
  /**
   * Null until setElevationCorrectedCoordinates is called; the array passed in is kept as the same
   * reference, not copied.
   */
  private Location3D[] elevationCorrectedCoordinates;

  public HivemaggleFlightMission(HivemaggleFlightPath hivemaggleFlightPath) {
    this.hivemaggleFlightPath = hivemaggleFlightPath;

    this.heading = Heading.FlightDirection;
    this.gimbalPitch = DEFAULT_GIMBAL_PITCH;
    this.speedMph = DEFAULT_SPEED_MPH;
  }

  public double getSpeedMph() {
    return speedMph;
  }

  public void setSpeedMph(double speedMph) {
    this.speedMph = speedMph;
  }

  public Heading getHeading() {
    return heading;
  }

  public void setHeading(Heading heading) {
    this.heading = heading;
  }

  public double getGimbalPitch() {
    return gimbalPitch;
  }

  public void setGimbalPitch(double gimbalPitch) {
    this.gimbalPitch = gimbalPitch;
  }

  public HivemaggleFlightPath getHivemaggleFlightPath() {
    return hivemaggleFlightPath;
  }

  @Override
  public FlightPath getFlightPath() {
    // Same object as getHivemaggleFlightPath, returned through the FlightPath type the interface
    // needs.
    return hivemaggleFlightPath;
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

  enum Heading {
    FlightDirection,
    ControlledByRemoteController,
    TowardPointOfInterest,
    UsingInitialHeading,
    PreviousWaypointsHeading,
  }
}
