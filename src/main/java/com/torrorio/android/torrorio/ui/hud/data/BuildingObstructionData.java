/*
 * Plain mutable holder for a building's id, text, boundary polygon, center, radius and two height
 * maxima; it has no behaviour.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import android.location.Location;

import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public class BuildingObstructionData {
    public String id;
    public String name;
    public String description;
    public Coordinate[] boundaryPolygon;
    public Location centerPoint;
    public double radius;
    public double heightMax;
    public double absoluteHeightMax;
}
