/*
 * Wraps a waypoint record as a sprite with no name. It does not override the icon, type string or
 * building accessors, so these keep the base values 0, 0 and null.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import com.torrorio.android.torrorio.data.nano.Waypoint;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public class WaypointSpriteData extends SpriteData {
    public final Waypoint waypoint;

    public WaypointSpriteData(Waypoint waypoint, Coordinate loadLocation) {
        super(waypoint.id,
                null,
                waypoint.location,
                waypoint.altitude,
                loadLocation);
        this.waypoint = waypoint;
    }
}
