/*
 * Wraps a building record as a sprite for the HUD, with a building icon and type string. Static
 * helpers turn a building into an Android Location at its center, and measure its extent as the
 * distance from that center to its furthest polygon vertex. getBuilding exposes the record so
 * callers can treat buildings and places alike.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import android.location.Location;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public class BuildingSpriteData extends SpriteData {
    public final Building building;

    public BuildingSpriteData(Building building, Coordinate loadLocation) {
        // A name equal to the literal text "null" becomes a real null, so it is not shown as a
        // label; TextUtils.equals also accepts a null name. Building altitude is fixed at 0.0.
        super(building.id,
                TextUtils.equals("null", building.name) ? null : building.name,
                building.location,
                0.0,
                loadLocation);
        this.building = building;
    }

    @DrawableRes
    @Override
    public int getIconResourceId() {
        return R.drawable.ic_hud_building;
    }

    @StringRes
    @Override
    public int getTypeStringId() {
        return R.string.dji_hud_panel_type_building;
    }

    /**
     * Returns null when the building or its location is missing, so callers must check the result.
     * Only latitude and longitude are set.
     */
    public static Location getBuildingLocation(Building building) {
        Location buildingCenter = null;
        if (building != null && building.location != null) {
            buildingCenter = new Location("building location");
            buildingCenter.setLatitude(building.location.latitude);
            buildingCenter.setLongitude(building.location.longitude);
        }
        return buildingCenter;
    }

    /**
     * Returns the largest center-to-vertex distance in meters from Location.distanceTo, or 0.0
     * when the building, its polygon or its location is null, or when the polygon has no vertices.
     * For example, vertices 12 m, 30 m and 18 m away give 30.
     */
    public static double getDistanceFromCenterToFurthestVertex(Building building) {
        double maxDist = 0.0;
        if (building != null && building.polygon != null && building.location != null) {
            Location buildingCenter = getBuildingLocation(building);
            for (Coordinate vertex : building.polygon.coordinates) {
                Location vertexLocation = new Location("vertex");
                vertexLocation.setLatitude(vertex.latitude);
                vertexLocation.setLongitude(vertex.longitude);
                double vertexDistance = vertexLocation.distanceTo(buildingCenter);
                if (vertexDistance > maxDist) {
                    maxDist = vertexDistance;
                }
            }
        }
        return maxDist;
    }

    @Override
    public Building getBuilding() {
        return building;
    }
}
