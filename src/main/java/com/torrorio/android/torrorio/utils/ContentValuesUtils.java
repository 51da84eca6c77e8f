/*
 * Reads a double from ContentValues, returning the caller's default when the ContentValues is null
 * or holds no value under that key that converts to a Double.
 */
package com.torrorio.android.torrorio.utils;

import android.content.ContentValues;

public class ContentValuesUtils {

    public static double primitiveDoubleValue(ContentValues contentValues, String key, double defaultValue) {
        double value = defaultValue;
        if (null != contentValues) {
            Double aDouble = contentValues.getAsDouble(key);
            if (null != aDouble) {
                value = aDouble;
            }
        }
        return value;
    }
}
