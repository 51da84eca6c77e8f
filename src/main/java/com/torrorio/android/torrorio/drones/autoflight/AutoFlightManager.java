package com.torrorio.android.torrorio.drones.autoflight;

import java.util.ArrayList;

/**
 * Responsible for executing autonomous missions on a drone.
 * <p/>
 * The functionality of this manager class may vary depending on the type of drone.
 */
public interface AutoFlightManager {

    double getMaxAutoFlightSpeed();

    double getGroundwardGimbalPitchMax();

    double getSkywardGimbalPitchMax();

    double getOrbitalMinimumRadius();

    double getOrbitalMaximumRadius();

    double getMinimumTimeToOrbit(OrbitalFlightPath path);

    /**
     * @return the currently executing flight mission, or null if none
     */
    FlightMission getExecutingFlightMission();

    void startMission(FlightMission flightMission, StartMissionListener listener);

    void stopMission(StopMissionListener listener);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface StartMissionListener {
        /**
         * Reports preparation progress as current out of total before the mission starts.
         */
        void onAutoFlightManagerStartMissionPreparationProgress(long current, long total);
        void onAutoFlightManagerStartMissionPreparationComplete();
        void onAutoFlightManagerMissionStarted();
        void onAutoFlightManagerStartMissionError(String errorMessage);
    }

    interface StopMissionListener {
        void onAutoFlightManagerMissionStopped();
        void onAutoFlightManagerStopMissionError(String errorMessage);
    }

    interface Listener {
        void onAutoFlightManagerStartedExecutingMission(FlightMission flightMission);

        /**
         * The mission can stop executing naturally as a function of its path,
         * or unnaturally due to exceptional circumstances being encountered (low battery, etc.).
         */
        void onAutoFlightManagerStoppedExecutingMission(FlightMission flightMission);
    }

    /**
     * Fans each event out to every registered listener, so a manager can notify all of them with
     * one call.
     */
    class ListenerCollection implements AutoFlightManager.Listener {

        private ArrayList<AutoFlightManager.Listener> listeners = new ArrayList<AutoFlightManager.Listener>();

        public void add(AutoFlightManager.Listener listener) {
            synchronized (listeners) {
                // Duplicates are allowed. A listener added twice is called twice, and each remove
                // drops one occurrence.
                listeners.add(listener);
            }
        }

        public void remove(AutoFlightManager.Listener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        // Copy current listeners list to avoid concurrent modification
        private ArrayList<Listener> currentListeners() {
            synchronized (listeners) {
                return new ArrayList<Listener>(listeners);
            }
        }

        @Override
        public void onAutoFlightManagerStartedExecutingMission(FlightMission flightMission) {
            for (AutoFlightManager.Listener listener : currentListeners()) {
                listener.onAutoFlightManagerStartedExecutingMission(flightMission);
            }
        }

        @Override
        public void onAutoFlightManagerStoppedExecutingMission(FlightMission flightMission) {
            for (AutoFlightManager.Listener listener : currentListeners()) {
                listener.onAutoFlightManagerStoppedExecutingMission(flightMission);
            }
        }
    }
}
