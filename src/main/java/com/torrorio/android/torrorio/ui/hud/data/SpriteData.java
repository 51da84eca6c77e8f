/*
 * Base for all HUD sprites: it holds an id, an optional name, a position and an altitude. It also
 * works out, once at construction, the straight-line distance in meters from a load location.
 * Subclasses override the icon, type string and building accessors, whose base values 0, 0 and
 * null mean none.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import android.location.Location;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public abstract class SpriteData {
    public final String id;
    public final String name;
    private final Coordinate location;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final double distanceFromLoadLocation;

    /**
     * Both location and loadLocation are dereferenced, so neither may be null.
     * meterDistBetweenLatLngs is called here, so any subclass override runs before the subclass's
     * own fields are assigned.
     */
    protected SpriteData(String id, String name, Coordinate location, double altitude, Coordinate loadLocation) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.latitude = location.latitude;
        this.longitude = location.longitude;
        this.altitude = altitude;
        this.distanceFromLoadLocation = meterDistBetweenLatLngs(loadLocation, this.location);
    }

    /**
     * Builds a new Location on each call from latitude and longitude only; altitude is not carried
     * over.
     */
    public Location getLocation() {
        Location spriteDataLocation = new Location("SpriteLocation");
        spriteDataLocation.setLatitude(latitude);
        spriteDataLocation.setLongitude(longitude);
        return spriteDataLocation;
    }

    @DrawableRes
    public int getIconResourceId() {
        return 0;
    }

    @StringRes
    public int getTypeStringId() {
        return 0;
    }

    public Building getBuilding() {
        return null;
    }

    /**
     * Converts both coordinates to Android Locations and returns Location.distanceTo, in meters,
     * widened from float to double.
     */
    protected double meterDistBetweenLatLngs(Coordinate a, Coordinate b) {
        Location latLng_a = new Location("LatLng a");
        latLng_a.setLatitude(a.latitude);
        latLng_a.setLongitude(a.longitude);
        Location latLng_b = new Location("LatLng b");
        latLng_b.setLatitude(b.latitude);
        latLng_b.setLongitude(b.longitude);
        return latLng_a.distanceTo(latLng_b);
    }
}
