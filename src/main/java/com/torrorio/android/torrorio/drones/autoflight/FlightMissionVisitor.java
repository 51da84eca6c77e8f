package com.torrorio.android.torrorio.drones.autoflight;

/**
 * Adding a mission type means adding a method here and implementing it in every visitor.
 */
public interface FlightMissionVisitor {

    /**
     * Visitor method for {@link OrbitalFlightMission}
     */
    void visitFlightMission(OrbitalFlightMission orbitalFlightMission);

    /**
     * Visitor method for {@link HivemaggleFlightMission}
     */
    void visitFlightMission(HivemaggleFlightMission hivemaggleFlightMission);

}
