/*
 * Converts distances between feet, meters, miles and kilometers by multiplying by a fixed factor
 * chosen first by the source unit and then by the target unit.
 */
package com.torrorio.android.torrorio.utils;

public enum DistanceUnit {
    FOOT,
    METER,
    MILE,
    KILOMETER;

    /**
     * When both units are the same no inner case matches, so the distance comes back unchanged.
     * Example: 2 MILE to KILOMETER gives 2 × 1.60934 = 3.21868, and 1000 METER to FOOT gives
     * 3280.84. The factors are rounded, so converting there and back may not return the exact
     * input.
     */
    static public double convert(double distance, DistanceUnit fromUnit, DistanceUnit toUnit) {
        double convertedDistance = distance;
        // The outer switch picks the source unit; each inner switch picks the target and scales
        // the copy held in convertedDistance.
        switch (fromUnit) {
            case FOOT:
                switch (toUnit) {
                    case METER:
                        convertedDistance *= 0.3048;
                        break;
                    case MILE:
                        convertedDistance *= 0.000189394;
                        break;
                    case KILOMETER:
                        convertedDistance *= 0.0003048;
                }
                break;
            case METER:
                switch (toUnit) {
                    case MILE:
                        convertedDistance *= 0.000621371;
                        break;
                    case KILOMETER:
                        convertedDistance *= 0.001;
                        break;
                    case FOOT:
                        convertedDistance *= 3.28084;
                }
                break;
            case MILE:
                switch (toUnit) {
                    case METER:
                        convertedDistance *= 1609.34;
                        break;
                    case KILOMETER:
                        convertedDistance *= 1.60934;
                        break;
                    case FOOT:
                        convertedDistance *= 5280;

                }
                break;
            case KILOMETER:
                switch (toUnit) {
                    case METER:
                        convertedDistance *= 1000;
                        break;
                    case MILE:
                        convertedDistance *= 0.621371;
                        break;
                    case FOOT:
                        convertedDistance *= 3280.84;
                }
                break;
        }
        return convertedDistance;
    }
}
