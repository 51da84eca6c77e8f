/*
 * Metric and imperial unit systems, each carrying a fixed integer code.
 */
package com.torrorio.android.torrorio.utils;

/**
 * Unit system in use.
 */
public enum UnitSystem {
    Metric(1), Imperial(2);

    private int value;

    UnitSystem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
