package com.torrorio.android.torrorio.ui.hud;

/**
 * Severity of the drone's pre-flight and in-flight checks, from NORMAL to CRITICAL.
 */
public enum FlightStatus {
    /**
     * getValue grows with severity, so the most severe of several statuses has the largest value.
     */
    NORMAL(0), CAUTION(1), CRITICAL(2);

    private final int value;

    FlightStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
