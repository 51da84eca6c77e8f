/*
 * Builds one factory and one DjiAutoFlightManager when the class loads and returns that same
 * manager on every call, so all callers share a single manager instance.
 */
package com.torrorio.android.torrorio.drones.autoflight;

public class AutoFlightManagerFactory {

    private static final AutoFlightManagerFactory instance = new AutoFlightManagerFactory();
    private final AutoFlightManager autoFlightManager = new DjiAutoFlightManager();


    public static AutoFlightManagerFactory getInstance() {
        return instance;
    }

    private AutoFlightManagerFactory() {
    }

    public AutoFlightManager getAutoFlightManager() {
        return autoFlightManager;
    }
}
