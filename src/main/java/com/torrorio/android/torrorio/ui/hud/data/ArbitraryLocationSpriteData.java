/*
 * Turns a raw 3D position into a sprite with no backing record: the id is always
 * "arbitrary-location", the name is the latitude and longitude with six decimals, and the altitude
 * comes straight from the location. For example, 37.5 and -122.25 give "37.500000, -122.250000".
 * The type string id is not overridden, so it stays the base value 0.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import android.support.annotation.DrawableRes;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;
import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;

public class ArbitraryLocationSpriteData extends SpriteData {
    public ArbitraryLocationSpriteData(Location3D location) {
        super("arbitrary-location",
                String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude()),
                coordinateFromLocation(location),
                location.getAltitude(),
                new Coordinate()
        );
    }

    /**
     * Copies only latitude and longitude into a fresh Coordinate, because that is all SpriteData
     * reads from it.
     */
    private static Coordinate coordinateFromLocation(Location location) {
        Coordinate coordinate = new Coordinate();
        coordinate.latitude = location.getLatitude();
        coordinate.longitude = location.getLongitude();
        return coordinate;
    }

    @DrawableRes
    @Override
    public int getIconResourceId() {
        return R.drawable.coordinates_icon;
    }
}
