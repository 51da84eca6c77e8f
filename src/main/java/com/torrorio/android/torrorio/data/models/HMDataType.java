package com.torrorio.android.torrorio.data.models;

/**
 * HMDataType enum, defines available data types to parse in the data model.
 */
public enum HMDataType {
    UNKNOWN(""),
    WAYPOINT("waypoint"),
    COMMENT("comment"),
    SURVEY("survey");

    private String value;

    HMDataType(String value) {
        this.value = value;
    }

    /**
     * Returns the wire value, not the constant name. UNKNOWN gives an empty string.
     */
    @Override
    public String toString() {
        return value;
    }
}
