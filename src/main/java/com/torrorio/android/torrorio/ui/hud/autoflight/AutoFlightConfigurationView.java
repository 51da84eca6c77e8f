/*
 * Defines what a panel for setting up one kind of automatic flight must provide: a title string,
 * the mission being edited and a companion informational view. It also shows safe-altitude
 * validation results and tells a delegate when the mission has been edited.
 */
package com.torrorio.android.torrorio.ui.hud.autoflight;

import android.support.annotation.StringRes;
import android.view.View;

import com.torrorio.android.torrorio.drones.autoflight.FlightMission;
import com.torrorio.android.torrorio.drones.autoflight.FlightPathValidator;

public interface AutoFlightConfigurationView {
    @StringRes
    int getTitleResourceId();
    FlightMission getFlightMission();
    View getInformationalView();
    void setFlightPathValidationResult(FlightPathValidator.ValidationResult flightPathValidationResult);
    void setDelegate(Delegate delegate);
    interface Delegate {
        void onAutoFlightConfigurationViewFlightMissionChanged(AutoFlightConfigurationView autoFlightConfigurationView);
    }
}
