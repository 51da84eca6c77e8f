/*
 * Integer codes used by the nano messages: one set for units and one set for classifications.
 */
package com.torrorio.hive.api.nano;

public interface Api {

    public static final int METER = 0;
    public static final int DECIMETER = 1;
    public static final int CENTIMETER = 2;
    public static final int KILOMETER = 3;

    /**
     * The classification values are not consecutive, and Elevation.mergeFrom keeps a decoded
     * classification only when it is one of these seven.
     */
    public static final int Classification_NONE = 0;
    public static final int Classification_UNKNOWN = 1;
    public static final int Classification_LAND = 2;
    public static final int Classification_VEGETATION = 5;
    public static final int Classification_BUILDING = 6;
    public static final int Classification_BUILDINGPOLYGON = 20;
    public static final int Classification_TERRAINONLY = 100;
}
