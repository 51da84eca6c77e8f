/*
 * Names the four quadrants of a cell, each with a numeric value and a two-letter code. Declaration
 * order fixes the order in which cells build and search their quadrants.
 */
package com.torrorio.android.torrorio.data.hivemaggle;

public enum HivemaggleQuadrant {

    NORTHWEST(1, "NW"),
    NORTHEAST(2, "NE"),
    SOUTHWEST(3, "SW"),
    SOUTHEAST(4, "SE");

    private final int value;
    private final String identifier;

    private HivemaggleQuadrant(int value, String identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    public int getValue() {
        return value;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * A linear lookup by value; any value other than 1 to 4, such as 0 or 5, falls back to
     * NORTHWEST rather than null.
     */
    public static HivemaggleQuadrant findByValue(int value) {
        HivemaggleQuadrant[] quadrants = HivemaggleQuadrant.values();
        for (HivemaggleQuadrant quadrant : quadrants) {
            if (quadrant.value == value)
                return quadrant;
        }
        return HivemaggleQuadrant.NORTHWEST;
    }

}
